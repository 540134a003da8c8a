/*
 * Runs one card payment as a state machine. Each public event method records the event name, then
 * passes the event to the current PaymentState. That state either calls actions on the owning
 * Payment and moves to another state, or falls through to Default, which throws. Every state is a
 * static singleton in PaymentMap and is shared by all contexts, so per-payment data lives only in
 * the Payment owner and in the inherited current state and stack. A move runs the old state's
 * Exit, sets the new state, then runs its Entry, which usually starts the next reader or host step
 * whose result arrives later as another event. Callers construct the context, supply an owner, and
 * call enterStartState before sending events.
 */
package pl.dortanex.mpos.mobile.payment.process;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Stack;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

//---------------------------------------------------------------------
public class PaymentContext extends FSMContext implements Serializable
{
    //-----------------------------------------------------------------
    public PaymentContext(Payment owner)
    {
        // Sets EMVInit as the current state without running its Entry, so showEMVInit and emvInit
        // only happen once enterStartState is called. The owner is stored unchecked here, unlike
        // setOwner, which rejects null.
        super(PaymentMap.EMVInit);

        _owner = owner;
    }

    //-----------------------------------------------------------------
    public PaymentContext(Payment owner, PaymentState initState)
    {
        // Lets a caller begin in any state, for example one looked up by id through valueOf. As
        // with the other constructor, that state's Entry runs only if enterStartState is called
        // afterwards; Reactivated, by contrast, redraws a state's screen without running Entry
        // again.
        super(initState);

        _owner = owner;
    }

    //-----------------------------------------------------------------
    @Override
    public synchronized void enterStartState()
    {
        // Runs the current state's Entry with no Exit before it. Calling this twice repeats the
        // entry actions, for example a second showEMVInit and emvInit while still in EMVInit. It
        // holds the same monitor as the event methods, so no event can interleave with the start
        // actions.
        getState().Entry(this);
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void AuthorizationResponseReceived
    (
        POSAuthorizationResponse resp
    )
    {
        // Every event method follows this pattern under the context's monitor. The name stored
        // here is what Default puts into its TransitionUndefinedException message. The reset to an
        // empty string runs only when the state's handler returns normally, so after an exception
        // the field still names the failed event. Java monitors are reentrant, so an owner action
        // that fires another event synchronously on the same thread enters that nested event
        // method at once instead of blocking.
        _transition = "AuthorizationResponseReceived";
        // Only AuthorizationRequest acts on an authorization reply. PaymentMap_Default gives every
        // other state an empty handler, so a late reply, for example one arriving after a Timeout
        // has already moved AuthorizationRequest to DeclinedOnline, is dropped without an
        // exception and without being stored on the owner.
        getState().AuthorizationResponseReceived(this, resp);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void Cancel()
    {
        // Each state handles Cancel in its own way. In the reader, PIN, manual and DCC stages it
        // leads to the Cancel state, which calls emvCancel. While authorization is outstanding it
        // leads to ReversalRequestOnError, and in the confirmation prompts to CancelOnline. In
        // EMVValidateCard it goes straight to Cancelled, and in InDoubtQuestion to InDoubt. States
        // without an override, such as every terminal state, ApprovedOnline, InputSignature and
        // ConfirmationRequest, throw TransitionUndefinedException.
        _transition = "Cancel";
        getState().Cancel(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void Cancelled()
    {
        // Only the Cancel state handles this event, which finishes the cancel begun by emvCancel
        // in its Entry and moves to the terminal Cancelled state. Sent in any other state, it
        // reaches Default and throws.
        _transition = "Cancelled";
        getState().Cancelled(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void CardValidationFinished
    (
        ValidationResult result
    )
    {
        // Handled only in EMVValidateCard. There the owner's retry counter is checked first, and
        // then the validation result picks the next state: decline, fallback, re-prompt, removal
        // loop or DCC decision.
        _transition = "CardValidationFinished";
        getState().CardValidationFinished(this, result);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void Confirm()
    {
        // Accepted in AskConfirmation, AskSignatureConfirmation and InDoubtQuestion, each of which
        // moves to ConfirmationRequest so the confirmation is sent to the host. All other states
        // throw.
        _transition = "Confirm";
        getState().Confirm(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void ConfirmationResponseReceived
    (
        POSConfirmationResponse resp
    )
    {
        // Acted on only in ConfirmationRequest. PaymentMap_Default drops it everywhere else, so a
        // duplicate or late confirmation reply after the payment has ended changes nothing.
        _transition = "ConfirmationResponseReceived";
        getState().ConfirmationResponseReceived(this, resp);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void DccAccepted()
    {
        // Only the two DCCAskUserDecision states handle this. They record DCC_ACCEPTED on the
        // owner and then change the reader amount through UseDCC or UseDCCMoto. Elsewhere it
        // throws.
        _transition = "DccAccepted";
        getState().DccAccepted(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void DccDecisionMade(DCCStatus result)
    {
        // Carries the owner's answer to makeDccDecision. Only DCCDecision and DCCDecisionMoto
        // handle it, and any status other than DCC_ELIGIBLE skips the host offer entirely.
        _transition = "DccDecisionMade";
        getState().DccDecisionMade(this, result);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void DccRejected()
    {
        // Records DCC_REJECTED in the two ask-decision states and continues without changing the
        // amount. The card path goes on to EMVProcessCVM, the Moto path to EMVTransactionDecision.
        _transition = "DccRejected";
        getState().DccRejected(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void DccResponseReceived(POSDCCOfferResponse resp)
    {
        // Host reply to sendDccOfferRequest. Only the two DCCOfferRequest states act on it.
        // PaymentMap_Default drops it elsewhere, for example when Cancel has already moved
        // DCCOfferRequest to the Cancel state before the reply arrives.
        _transition = "DccResponseReceived";
        getState().DccResponseReceived(this, resp);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVAmountChanged()
    {
        // Sent once the reader has applied emvChangeAmount. UseDCC continues to EMVProcessCVM and
        // UseDCCMoto to EMVTransactionDecision; any other state throws.
        _transition = "EMVAmountChanged";
        getState().EMVAmountChanged(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVApproved()
    {
        // Only ApprovedOnline handles this. It branches on shouldInputSignature to choose between
        // signature capture and the plain confirmation question.
        _transition = "EMVApproved";
        getState().EMVApproved(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVAuthorizationDataReceived
    (
        EMVAuthorizationData authData
    )
    {
        // Carries the data requested by emvGetAuthorizationData. Both prepare states hand it to
        // prepareAuthorizationData. Then EMVPrepareAuthorizationRequest goes to
        // AuthorizationRequest, and EMVPrepareTransactionRequest goes straight to
        // ConfirmationRequest.
        _transition = "EMVAuthorizationDataReceived";
        getState().EMVAuthorizationDataReceived(this, authData);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVCardInserted(CardEntryMode type)
    {
        // Handled only in EMVInsertCard, where CardEntryMode.isValidCard and the owner's retry
        // count decide between validation and the remove-and-retry loop.
        _transition = "EMVCardInserted";
        getState().EMVCardInserted(this, type);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVCardRemoved(CardEntryMode type)
    {
        // Only EMVRemoveCard acts on this. The remaining retry count, not the entry mode passed
        // in, chooses between another insert prompt and magstripe fallback.
        _transition = "EMVCardRemoved";
        getState().EMVCardRemoved(this, type);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVConsumerDevicePresented()
    {
        // Handled only in EMVValidateCard, which shows a message, waits 500 ms and returns to
        // EMVInsertCard without spending a retry.
        _transition = "EMVConsumerDevicePresented";
        getState().EMVConsumerDevicePresented(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVDeclined()
    {
        // The card's decline after the host decision. In ApprovedOnline it reverses the approval
        // at the host; in DeclinedOnline it finishes the decline. Elsewhere it throws.
        _transition = "EMVDeclined";
        getState().EMVDeclined(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVError()
    {
        // Most active reader states move to Aborted on this event. ApprovedOnline sends a reversal
        // instead, and DeclinedOnline finishes as DeclinedOnlineFinished. States without an
        // override inherit PaymentMap_Default's empty handler, so the error is dropped and the
        // state is kept, as in AuthorizationRequest, AskConfirmation, RequestManualInfo and the
        // terminal states.
        _transition = "EMVError";
        getState().EMVError(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVInitialized()
    {
        // Reply to emvInit. Only EMVInit handles it, branching on the owner's TransactionMode.
        _transition = "EMVInitialized";
        getState().EMVInitialized(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVMagstripeDragged(CardEntryMode type)
    {
        // Handled in EMVInsertCard and EMVMagstripeFallback, which accept different CardEntryMode
        // values as a usable swipe. EMVInsertCard accepts only MAGSTRIPE; the fallback state
        // accepts MAGSTRIPE or FALLBACK.
        _transition = "EMVMagstripeDragged";
        getState().EMVMagstripeDragged(this, type);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVPINEntered()
    {
        // Only EMVEnterPIN handles it. It returns to EMVProcessCVM, whose Entry fetches the next
        // verification method.
        _transition = "EMVPINEntered";
        getState().EMVPINEntered(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVPINIncorectEntered()
    {
        // Handled only in EMVEnterPIN, which ends the PIN session, shows the message, waits 2000
        // ms and starts a new session.
        _transition = "EMVPINIncorectEntered";
        getState().EMVPINIncorectEntered(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void EMVTransactionDecisionMade
    (
        TransactionDecision decision
    )
    {
        // Answer to emvMakeTransactionDecision. Only EMVTransactionDecision handles it; any
        // decision value other than APPROVED, ONLINE or DECLINED reaches Default and throws.
        _transition = "EMVTransactionDecisionMade";
        getState().EMVTransactionDecisionMade(this, decision);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void HostCommunicationError()
    {
        // The outcome depends on which host exchange failed. A DCC offer failure continues without
        // DCC, and an authorization failure declines online. A confirmation failure asks the
        // in-doubt question. A cancellation or reversal failure ends in Aborted, or in
        // DeclinedOffline after an offline decline. States that have no host request outstanding
        // throw.
        _transition = "HostCommunicationError";
        getState().HostCommunicationError(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void ManualCardDataReceived()
    {
        // Only RequestManualCardData handles it, moving on to RequestManualInfo.
        _transition = "ManualCardDataReceived";
        getState().ManualCardDataReceived(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void ManualEntryFinished()
    {
        // Only ManualEntry handles it, moving on to RequestManualCardData.
        _transition = "ManualEntryFinished";
        getState().ManualEntryFinished(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void ManualInfoReceived()
    {
        // Finishes the manual data gathering in RequestManualInfo and starts the Moto DCC
        // decision.
        _transition = "ManualInfoReceived";
        getState().ManualInfoReceived(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void ProcessCVM(CardholderVerificationMethod cvm)
    {
        // Reply to getNextCVM. Only EMVProcessCVM handles it, and the method value chooses between
        // PIN entry, the transaction decision, an offline decline and an abort.
        _transition = "ProcessCVM";
        getState().ProcessCVM(this, cvm);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void Reactivated()
    {
        // Redraws the current state's screen without running Exit or Entry, so requests such as
        // sendAuthorizationRequest are not sent again. Every state except Cancel implements it; in
        // Cancel it reaches Default and throws.
        _transition = "Reactivated";
        getState().Reactivated(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void ReversalResponseReceived
    (
        POSCancellationResponse resp
    )
    {
        // Acted on by CancelOnline and the two ReversalRequest states. PaymentMap_Default drops it
        // elsewhere, so a cancellation reply arriving after the machine has finished changes
        // nothing.
        _transition = "ReversalResponseReceived";
        getState().ReversalResponseReceived(this, resp);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void SignatureInputDone()
    {
        // Only InputSignature handles it, moving to AskSignatureConfirmation.
        _transition = "SignatureInputDone";
        getState().SignatureInputDone(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void Timeout()
    {
        // Waiting states map a timeout onto an exit path. Reader-stage states go to Cancel, and
        // the signature and confirmation prompts go to CancelOnline. Host requests go to
        // DeclinedOnline, Aborted or DeclinedOffline. States without an override throw, including
        // ConfirmationRequest, InDoubtQuestion, the DCC states and the manual-entry states.
        _transition = "Timeout";
        getState().Timeout(this);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public synchronized void TransactionResponseReceived
    (
        POSTransactionResponse resp
    )
    {
        // Only ConfirmationRequest acts on it. PaymentMap_Default drops it in every other state.
        _transition = "TransactionResponseReceived";
        getState().TransactionResponseReceived(this, resp);
        _transition = "";
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public PaymentState valueOf(int stateId)
        throws ArrayIndexOutOfBoundsException
    {
        // State ids equal their positions in _States (EMVInit is 0, Cancel is 5, Aborted is 41),
        // so an id stored by writeObject maps straight back to the same singleton. Any id outside
        // 0 to 41 throws ArrayIndexOutOfBoundsException, including the -1 of PaymentMap.Default.
        // Adding a state means giving it an id equal to its array position.
        return _States[stateId];
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public PaymentState getState()
        throws StateUndefinedException
    {
        // The current state is null from clearState until the following setState. An event fired
        // from inside an action that runs in that window lands here and throws
        // StateUndefinedException instead of reaching a handler.
        if (_state == null)
        {
            throw
                (
                    new StateUndefinedException()
                );
        }

        // The cast holds because every state this class passes to setState is a PaymentState.
        return ((PaymentState) _state);
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    protected Payment getOwner()
    {
        // The owner is transient. After deserialization it is null until setOwner runs, and any
        // Entry, Exit or handler that calls an owner action would then throw NullPointerException.
        return _owner;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    public void setOwner(Payment owner)
    {
        // Unlike the constructors, this rejects null up front, so a restored context cannot be
        // given an empty owner.
        if (owner == null)
        {
            throw
                (
                    new NullPointerException("null owner")
                );
        }

        _owner = owner;
        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    private void writeObject(ObjectOutputStream ostream)
        throws IOException
    {
        // Writes only state ids, never state objects: first the stack size, then the id of each
        // stacked state from index 0 upward, then the current state's id. readObject reads them in
        // the same order. The owner is not written.
        int size;

        // A null stack and an empty stack both serialize as size 0.
        if (_stateStack == null)
        {
            size = 0;
        }
        else
        {
            size = _stateStack.size();
        }

        ostream.writeInt(size);

        for (int i = 0; i < size; i++)
        {
            ostream.writeInt(((PaymentState) _stateStack.get(i)).getId());
        }

        // Expects a current state to be set. For a context in AuthorizationRequest with no stacked
        // states, the stream holds 0 followed by 24.
        ostream.writeInt(_state.getId());

        return;
    }

    //-----------------------------------------------------------------
    //      _context_method
    //-----------------------------------------------------------------
    private void readObject(ObjectInputStream istream)
        throws IOException
    {
        // Rebuilds state references from ids by indexing _States, so the stream must use the same
        // state numbering as writeObject. An unknown id throws ArrayIndexOutOfBoundsException.
        int size = istream.readInt();

        // Size 0 restores a null stack, not an empty one, matching what writeObject writes in
        // either case.
        if (size == 0)
        {
            _stateStack = null;
        }
        else
        {
            _stateStack = new Stack<>();

            for (int i = 0; i < size; i++)
            {
                // Adding at index i in ascending order rebuilds the stack in the order it was
                // written.
                _stateStack.add(i, _States[istream.readInt()]);
            }
        }

        // Only the state reference is restored. No Entry runs, and the owner stays unset until
        // setOwner is called.
        _state = _States[istream.readInt()];

        return;
    }

    //-----------------------------------------------------------------
    //      _context_field
    //-----------------------------------------------------------------
    private transient Payment _owner;

    //-----------------------------------------------------------------
    //      _context_field
    //-----------------------------------------------------------------
    private static transient PaymentState[] _States =
    {
        PaymentMap.EMVInit,
        PaymentMap.ManualEntry,
        PaymentMap.RequestManualCardData,
        PaymentMap.RequestManualInfo,
        PaymentMap.EMVInsertCard,
        PaymentMap.Cancel,
        PaymentMap.EMVRemoveCard,
        PaymentMap.EMVMagstripeFallback,
        PaymentMap.EMVCardReadError,
        PaymentMap.EMVValidateCard,
        PaymentMap.CardValidationError,
        PaymentMap.DCCDecision,
        PaymentMap.DCCOfferRequest,
        PaymentMap.DCCAskUserDecision,
        PaymentMap.UseDCC,
        PaymentMap.DCCDecisionMoto,
        PaymentMap.DCCOfferRequestMoto,
        PaymentMap.DCCAskUserDecisionMoto,
        PaymentMap.UseDCCMoto,
        PaymentMap.EMVProcessCVM,
        PaymentMap.EMVEnterPIN,
        PaymentMap.EMVTransactionDecision,
        PaymentMap.EMVPrepareTransactionRequest,
        PaymentMap.EMVPrepareAuthorizationRequest,
        PaymentMap.AuthorizationRequest,
        PaymentMap.ApprovedOnline,
        PaymentMap.ReversalRequestOnOfflineDecline,
        PaymentMap.ReversalRequestOnError,
        PaymentMap.CancelOnline,
        PaymentMap.AskConfirmation,
        PaymentMap.InputSignature,
        PaymentMap.AskSignatureConfirmation,
        PaymentMap.DeclinedOffline,
        PaymentMap.DeclinedOnline,
        PaymentMap.DeclinedOnlineFinished,
        PaymentMap.ConfirmationRequest,
        PaymentMap.Confirmed,
        PaymentMap.InDoubtQuestion,
        PaymentMap.InDoubt,
        PaymentMap.ConfirmationError,
        PaymentMap.Cancelled,
        PaymentMap.Aborted,
    };

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    public abstract static class PaymentState extends State
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected PaymentState(String name, int id)
        {
            // The name appears in Default's error message; the id is what serialization stores and
            // what valueOf looks up.
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Entry(PaymentContext context)
        {
            // Empty by default, so entering a state that does not override it has no side effects.
            // It is also what enterStartState runs.
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Exit(PaymentContext context)
        {
            // Empty by default; only EMVEnterPIN and EMVProcessCVM override it. Every move out of
            // a state calls its Exit first, including the incorrect-PIN loop from EMVEnterPIN back
            // into itself.
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void AuthorizationResponseReceived
        (
            PaymentContext context,
            POSAuthorizationResponse resp
        )
        {
            // Every event handler in this base class forwards to Default. An event a state does
            // not override is therefore an error, unless PaymentMap_Default supplies an empty
            // override for it.
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Cancel(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Cancelled(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void CardValidationFinished
        (
            PaymentContext context,
            ValidationResult result
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Confirm(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void ConfirmationResponseReceived
        (
            PaymentContext context,
            POSConfirmationResponse resp
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void DccAccepted(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void DccDecisionMade
        (
            PaymentContext context,
            DCCStatus result
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void DccRejected(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void DccResponseReceived
        (
            PaymentContext context,
            POSDCCOfferResponse resp
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVAmountChanged(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVApproved(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVAuthorizationDataReceived
        (
            PaymentContext context,
            EMVAuthorizationData authData
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVCardInserted
        (
            PaymentContext context,
            CardEntryMode type
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVCardRemoved
        (
            PaymentContext context,
            CardEntryMode type
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVConsumerDevicePresented(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVDeclined(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVError(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVInitialized(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVMagstripeDragged
        (
            PaymentContext context,
            CardEntryMode type
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVPINEntered(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVPINIncorectEntered(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void EMVTransactionDecisionMade
        (
            PaymentContext context,
            TransactionDecision decision
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void HostCommunicationError(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void ManualCardDataReceived(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void ManualEntryFinished(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void ManualInfoReceived(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void ProcessCVM
        (
            PaymentContext context,
            CardholderVerificationMethod cvm
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Reactivated(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void ReversalResponseReceived
        (
            PaymentContext context,
            POSCancellationResponse resp
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void SignatureInputDone(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Timeout(PaymentContext context)
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void TransactionResponseReceived
        (
            PaymentContext context,
            POSTransactionResponse resp
        )
        {
            Default(context);
            return;
        }

        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected void Default(PaymentContext context)
        {
            // Throws with the current state's name and the event name stored by the public method,
            // for example "State: PaymentMap.Confirmed, Transition: Cancel" when Cancel is sent
            // after the payment has finished. The state does not change, so the machine stays
            // where it was.
            throw
                (
                    new TransitionUndefinedException
                        (
                            "State: " +
                            context.getState().getName() +
                            ", Transition: " +
                            context.getTransition()
                        )
                );
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    abstract static class PaymentMap
    {
        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_Aborted Aborted =
            new PaymentMap_Aborted("PaymentMap.Aborted", 41);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_AskConfirmation AskConfirmation =
            new PaymentMap_AskConfirmation("PaymentMap.AskConfirmation", 29);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_AskSignatureConfirmation AskSignatureConfirmation =
            new PaymentMap_AskSignatureConfirmation("PaymentMap.AskSignatureConfirmation", 31);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_AuthorizationRequest AuthorizationRequest =
            new PaymentMap_AuthorizationRequest("PaymentMap.AuthorizationRequest", 24);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_ApprovedOnline ApprovedOnline =
            new PaymentMap_ApprovedOnline("PaymentMap.ApprovedOnline", 25);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_Cancel Cancel =
            new PaymentMap_Cancel("PaymentMap.Cancel", 5);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_Cancelled Cancelled =
            new PaymentMap_Cancelled("PaymentMap.Cancelled", 40);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_CancelOnline CancelOnline =
            new PaymentMap_CancelOnline("PaymentMap.CancelOnline", 28);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_CardValidationError CardValidationError =
            new PaymentMap_CardValidationError("PaymentMap.CardValidationError", 10);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_ConfirmationError ConfirmationError =
            new PaymentMap_ConfirmationError("PaymentMap.ConfirmationError", 39);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_ConfirmationRequest ConfirmationRequest =
            new PaymentMap_ConfirmationRequest("PaymentMap.ConfirmationRequest", 35);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_Confirmed Confirmed =
            new PaymentMap_Confirmed("PaymentMap.Confirmed", 36);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DCCAskUserDecision DCCAskUserDecision =
            new PaymentMap_DCCAskUserDecision("PaymentMap.DCCAskUserDecision", 13);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DCCAskUserDecisionMoto DCCAskUserDecisionMoto =
            new PaymentMap_DCCAskUserDecisionMoto("PaymentMap.DCCAskUserDecisionMoto", 17);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DCCDecision DCCDecision =
            new PaymentMap_DCCDecision("PaymentMap.DCCDecision", 11);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DCCDecisionMoto DCCDecisionMoto =
            new PaymentMap_DCCDecisionMoto("PaymentMap.DCCDecisionMoto", 15);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DCCOfferRequest DCCOfferRequest =
            new PaymentMap_DCCOfferRequest("PaymentMap.DCCOfferRequest", 12);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DCCOfferRequestMoto DCCOfferRequestMoto =
            new PaymentMap_DCCOfferRequestMoto("PaymentMap.DCCOfferRequestMoto", 16);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DeclinedOffline DeclinedOffline =
            new PaymentMap_DeclinedOffline("PaymentMap.DeclinedOffline", 32);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DeclinedOnline DeclinedOnline =
            new PaymentMap_DeclinedOnline("PaymentMap.DeclinedOnline", 33);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_DeclinedOnlineFinished DeclinedOnlineFinished =
            new PaymentMap_DeclinedOnlineFinished("PaymentMap.DeclinedOnlineFinished", 34);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_InDoubt InDoubt =
            new PaymentMap_InDoubt("PaymentMap.InDoubt", 38);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_InDoubtQuestion InDoubtQuestion =
            new PaymentMap_InDoubtQuestion("PaymentMap.InDoubtQuestion", 37);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_InputSignature InputSignature =
            new PaymentMap_InputSignature("PaymentMap.InputSignature", 30);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVCardReadError EMVCardReadError =
            new PaymentMap_EMVCardReadError("PaymentMap.EMVCardReadError", 8);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVEnterPIN EMVEnterPIN =
            new PaymentMap_EMVEnterPIN("PaymentMap.EMVEnterPIN", 20);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVInit EMVInit =
            new PaymentMap_EMVInit("PaymentMap.EMVInit", 0);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVInsertCard EMVInsertCard =
            new PaymentMap_EMVInsertCard("PaymentMap.EMVInsertCard", 4);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVMagstripeFallback EMVMagstripeFallback =
            new PaymentMap_EMVMagstripeFallback("PaymentMap.EMVMagstripeFallback", 7);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVPrepareAuthorizationRequest EMVPrepareAuthorizationRequest =
            new PaymentMap_EMVPrepareAuthorizationRequest("PaymentMap.EMVPrepareAuthorizationRequest", 23);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVPrepareTransactionRequest EMVPrepareTransactionRequest =
            new PaymentMap_EMVPrepareTransactionRequest("PaymentMap.EMVPrepareTransactionRequest", 22);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVProcessCVM EMVProcessCVM =
            new PaymentMap_EMVProcessCVM("PaymentMap.EMVProcessCVM", 19);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVRemoveCard EMVRemoveCard =
            new PaymentMap_EMVRemoveCard("PaymentMap.EMVRemoveCard", 6);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVTransactionDecision EMVTransactionDecision =
            new PaymentMap_EMVTransactionDecision("PaymentMap.EMVTransactionDecision", 21);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_EMVValidateCard EMVValidateCard =
            new PaymentMap_EMVValidateCard("PaymentMap.EMVValidateCard", 9);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_ManualEntry ManualEntry =
            new PaymentMap_ManualEntry("PaymentMap.ManualEntry", 1);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_ReversalRequestOnError ReversalRequestOnError =
            new PaymentMap_ReversalRequestOnError("PaymentMap.ReversalRequestOnError", 27);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_ReversalRequestOnOfflineDecline ReversalRequestOnOfflineDecline =
            new PaymentMap_ReversalRequestOnOfflineDecline("PaymentMap.ReversalRequestOnOfflineDecline", 26);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_RequestManualCardData RequestManualCardData =
            new PaymentMap_RequestManualCardData("PaymentMap.RequestManualCardData", 2);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_RequestManualInfo RequestManualInfo =
            new PaymentMap_RequestManualInfo("PaymentMap.RequestManualInfo", 3);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_UseDCC UseDCC =
            new PaymentMap_UseDCC("PaymentMap.UseDCC", 14);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        public final static PaymentMap_UseDCCMoto UseDCCMoto =
            new PaymentMap_UseDCCMoto("PaymentMap.UseDCCMoto", 18);

        //-------------------------------------------------------------
        //      _context_field
        //-------------------------------------------------------------
        private final static PaymentMap_Default Default =
            new PaymentMap_Default("PaymentMap.Default", -1);
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    protected static class PaymentMap_Default extends PaymentState
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        protected PaymentMap_Default(String name, int id)
        {
            // Common parent of every concrete state. Its empty overrides turn the five
            // host-response events and EMVError into no-ops in any state that does not handle them
            // itself; every other unhandled event still reaches Default and throws. The
            // PaymentMap.Default instance built with id -1 is not in _States, so it is never the
            // result of valueOf or readObject.
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void AuthorizationResponseReceived
        (
            PaymentContext context,
            POSAuthorizationResponse resp
        )
        {
            // The response is discarded; nothing it carries is stored on the owner.
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccResponseReceived
        (
            PaymentContext context,
            POSDCCOfferResponse resp
        )
        {
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ReversalResponseReceived
        (
            PaymentContext context,
            POSCancellationResponse resp
        )
        {
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ConfirmationResponseReceived
        (
            PaymentContext context,
            POSConfirmationResponse resp
        )
        {
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void TransactionResponseReceived
        (
            PaymentContext context,
            POSTransactionResponse resp
        )
        {
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            // Dropping EMVError here keeps states such as AuthorizationRequest, AskConfirmation
            // and the terminal states where they are when the reader reports an error. States that
            // must react override this again.
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_Aborted extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_Aborted(String name, int id)
        {
            // Built once in PaymentMap with id 41 and shared by every context, so a state object
            // holds no per-payment data; everything it needs comes through the context passed in.
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            // Terminal state for unrecoverable errors: it shows the EMV error and signals
            // terminalState. Some paths set a DeclineAbortReason before entering, such as
            // UNSPECIFIED_ERROR from EMVProcessCVM or HOST_CANCELLATION_RESPONSE_ERROR from
            // CancelOnline. Paths triggered by EMVError set none. Afterwards only Reactivated and
            // the events PaymentMap_Default ignores are accepted.
            Payment ctxt = context.getOwner();

            ctxt.showEMVError();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            // Reactivated handlers share one pattern. The current state is saved, cleared while
            // the redraw runs, and restored in the finally block. Neither Exit nor Entry runs, so
            // terminalState is not signalled a second time.
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            // While the state is cleared, an event fired from inside showEMVError would find no
            // current state. Restoring in finally keeps the state even if the redraw throws.
            context.clearState();
            try
            {
                ctxt.showEMVError();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_AskConfirmation extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_AskConfirmation(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            // Entered after an online approval when no signature is needed.
            // confirmationRequested(false) asks the owner for the Confirm or Cancel decision;
            // InDoubtQuestion makes the same call with true.
            Payment ctxt = context.getOwner();

            ctxt.showAskConfirmation();
            ctxt.confirmationRequested(false);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            // After host approval, a cancel goes to CancelOnline, whose Entry sends
            // hostSendCancellation, rather than to the reader-only Cancel state.
            context.getState().Exit(context);
            context.setState(PaymentMap.CancelOnline);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Confirm(PaymentContext context)
        {
            context.getState().Exit(context);
            // ConfirmationRequest's Entry sends the confirmation to the host.
            context.setState(PaymentMap.ConfirmationRequest);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            // Repeats confirmationRequested(false) as well as the screen, so after reactivation
            // the owner receives the decision request again.
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showAskConfirmation();
                ctxt.confirmationRequested(false);
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            // A timeout is handled exactly like Cancel: the approved transaction is cancelled at
            // the host.
            context.getState().Exit(context);
            context.setState(PaymentMap.CancelOnline);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_AskSignatureConfirmation extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_AskSignatureConfirmation(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            // Shows the captured signature for approval. Confirm, Cancel and Timeout each record a
            // verdict on the owner before leaving.
            Payment ctxt = context.getOwner();

            ctxt.showAskSignatureConfirmation();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            
            // Pattern for transitions that carry an action: run Exit, clear the state, run the
            // action in try, then set and enter the target in finally. The target is reached even
            // if the action throws, and that exception surfaces only after the target's Entry has
            // run.
            context.getState().Exit(context);
            context.clearState();

            try
            {
                // A rejected signature is recorded as INCORRECT before the host cancellation
                // starts.
                ctxt.setCardholderSignatureVerificationResult(CardholderVerificationResult.INCORRECT);
            }
            finally
            {
                context.setState(PaymentMap.CancelOnline);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Confirm(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            
            context.getState().Exit(context);
            context.clearState();

            try
            {
                // The signature is marked CORRECT before the move, so the verdict is already on
                // the owner when ConfirmationRequest's Entry calls sendConfirmationRequest.
                ctxt.setCardholderSignatureVerificationResult(CardholderVerificationResult.CORRECT);
            }
            finally
            {
                context.setState(PaymentMap.ConfirmationRequest);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showAskSignatureConfirmation();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            
            context.getState().Exit(context);
            context.clearState();

            try
            {
                // A timeout counts as a rejected signature: it is recorded as INCORRECT, then the
                // host cancellation starts.
                ctxt.setCardholderSignatureVerificationResult(CardholderVerificationResult.INCORRECT);
            }
            finally
            {
                context.setState(PaymentMap.CancelOnline);
                context.getState().Entry(context);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_AuthorizationRequest extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_AuthorizationRequest(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            // Sends the online authorization. The reply, HostCommunicationError, Timeout or Cancel
            // decides the next state; EMVError is not overridden here, so a reader error while
            // waiting is dropped.
            Payment ctxt = context.getOwner();

            ctxt.showHostCommunication();
            ctxt.sendAuthorizationRequest();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void AuthorizationResponseReceived
        (
            PaymentContext context,
            POSAuthorizationResponse resp)
        {
            Payment ctxt = context.getOwner();

            // Checked first: any response code other than SUCCESS goes to DeclinedOnline with
            // HOST_AUTHORIZATION_RESPONSE_ERROR, whatever isApproval reports.
            if (resp.getResponseCode() != POSResponseCode.SUCCESS)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    // The response is stored even on failure, so the owner keeps the host's reply
                    // alongside the decline reason.
                    ctxt.setAuthorizationResponse(resp);
                    ctxt.setDeclineAbortReason(DeclineAbortReason.HOST_AUTHORIZATION_RESPONSE_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.DeclinedOnline);
                    context.getState().Entry(context);
                }
            }
            else if (resp.isApproval())
            {
                // A successful, approving reply goes to ApprovedOnline, whose Entry calls
                // emvApproveTransaction on the card.
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setAuthorizationResponse(resp);
                }
                finally
                {
                    context.setState(PaymentMap.ApprovedOnline);
                    context.getState().Entry(context);
                }
            }
            else if (!resp.isApproval())
            {
                // A successful but non-approving reply declines online without a
                // DeclineAbortReason being set here.
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setAuthorizationResponse(resp);
                }
                finally
                {
                    context.setState(PaymentMap.DeclinedOnline);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.AuthorizationResponseReceived(context, resp);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            // A cancel while the request is outstanding goes to ReversalRequestOnError. That state
            // sends a host cancellation and ends in Aborted on any reply, communication error or
            // timeout.
            context.getState().Exit(context);
            context.setState(PaymentMap.ReversalRequestOnError);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void HostCommunicationError(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                // No reversal is sent on a communication error. The decline goes to the card
                // through DeclinedOnline, with HOST_COMMUNICATION_ERROR as the reason.
                ctxt.setDeclineAbortReason(DeclineAbortReason.HOST_COMMUNICATION_ERROR);
            }
            finally
            {
                context.setState(PaymentMap.DeclinedOnline);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                // Redraws only; sendAuthorizationRequest is not repeated.
                ctxt.showHostCommunication();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                // Timeout differs from HostCommunicationError only in the recorded reason,
                // HOST_COMMUNICATION_TIMEOUT.
                ctxt.setDeclineAbortReason(DeclineAbortReason.HOST_COMMUNICATION_TIMEOUT);
            }
            finally
            {
                context.setState(PaymentMap.DeclinedOnline);
                context.getState().Entry(context);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_ApprovedOnline extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_ApprovedOnline(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            // Tells the card that the host approved. The card's answer comes back as EMVApproved,
            // EMVDeclined or EMVError.
            Payment ctxt = context.getOwner();

            ctxt.showEMVProcessing();
            ctxt.emvApproveTransaction();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVApproved(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // shouldInputSignature chooses between signature capture and the plain confirmation
            // question. Both end in ConfirmationRequest on Confirm or in CancelOnline on cancel or
            // timeout.
            if (ctxt.shouldInputSignature())
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.InputSignature);
                context.getState().Entry(context);
            }
            else
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.AskConfirmation);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVDeclined(PaymentContext context)
        {
            context.getState().Exit(context);
            // The host approved but the card declined, so the approval is reversed at the host.
            // ReversalRequestOnOfflineDecline ends in DeclinedOffline whatever the reversal's
            // outcome.
            context.setState(PaymentMap.ReversalRequestOnOfflineDecline);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            // A card error after host approval also reverses the approval, but through
            // ReversalRequestOnError, which ends in Aborted.
            context.setState(PaymentMap.ReversalRequestOnError);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                // Redraw only; emvApproveTransaction is not called again.
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_Cancel extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_Cancel(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks the reader to cancel, then waits for Cancelled or EMVError. This state
            // overrides neither Timeout nor Reactivated, so those events throw here, as does a
            // second Cancel.
            ctxt.emvCancel();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancelled(PaymentContext context)
        {
            context.getState().Exit(context);
            // The reader has finished the cancel; the payment ends in the terminal Cancelled
            // state.
            context.setState(PaymentMap.Cancelled);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            // A reader error while cancelling ends in Aborted rather than Cancelled.
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_CancelOnline extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_CancelOnline(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Sends a host cancellation for a payment the host has already processed. The reversal
            // reply, a communication error or a timeout finishes it; Cancel is not handled here
            // and throws.
            ctxt.showHostCommunication();
            ctxt.hostSendCancellation();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void HostCommunicationError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showHostCommunication();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ReversalResponseReceived
        (
            PaymentContext context,
            POSCancellationResponse resp
        )
        {
            Payment ctxt = context.getOwner();

            // Only SUCCESS ends in Cancelled. Any other code records
            // HOST_CANCELLATION_RESPONSE_ERROR and ends in Aborted.
            if (resp.getResponseCode() == POSResponseCode.SUCCESS)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.Cancelled);
                context.getState().Entry(context);
            }
            else if (resp.getResponseCode() != POSResponseCode.SUCCESS)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDeclineAbortReason(DeclineAbortReason.HOST_CANCELLATION_RESPONSE_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.Aborted);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.ReversalResponseReceived(context, resp);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            // A timeout waiting for the cancellation reply ends in Aborted, with no reason set
            // here.
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_CardValidationError extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_CardValidationError(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal state reached from EMVValidateCard, either when the retry count had gone
            // below zero (reason CARD_READ_ERROR) or when the result matched none of the listed
            // values (no reason set).
            ctxt.showCardValidationError();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showCardValidationError();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_ConfirmationError extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_ConfirmationError(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal state for a failed confirmation; ConfirmationRequest sets
            // HOST_CONFIRMATION_RESPONSE_ERROR before moving here.
            ctxt.showConfirmationError();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showConfirmationError();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_ConfirmationRequest extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_ConfirmationRequest(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Sends the confirmation to the host. It is reached from AskConfirmation,
            // AskSignatureConfirmation, InDoubtQuestion, and from EMVPrepareTransactionRequest
            // after an offline approval. It accepts two reply events and has no Cancel or Timeout
            // handler.
            ctxt.showHostCommunication();
            ctxt.sendConfirmationRequest();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ConfirmationResponseReceived
        (
            PaymentContext context,
            POSConfirmationResponse resp
        )
        {
            Payment ctxt = context.getOwner();

            // isSuccessful alone decides the result. On success the response is stored and the
            // payment ends in Confirmed. Otherwise the response is stored,
            // HOST_CONFIRMATION_RESPONSE_ERROR is recorded, and the payment ends in
            // ConfirmationError.
            if (resp.isSuccessful())
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setConfirmationResponse(resp);
                }
                finally
                {
                    context.setState(PaymentMap.Confirmed);
                    context.getState().Entry(context);
                }
            }
            else if (!resp.isSuccessful())
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setConfirmationResponse(resp);
                    ctxt.setDeclineAbortReason(DeclineAbortReason.HOST_CONFIRMATION_RESPONSE_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.ConfirmationError);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.ConfirmationResponseReceived(context, resp);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void HostCommunicationError(PaymentContext context)
        {
            // A lost connection during confirmation goes to InDoubtQuestion. There, Confirm
            // re-enters this state and sends again, and Cancel ends in InDoubt.
            context.getState().Exit(context);
            context.setState(PaymentMap.InDoubtQuestion);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                // Redraw only; the confirmation is not resent. Confirm from InDoubtQuestion, by
                // contrast, re-enters this state and sends it again.
                ctxt.showHostCommunication();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void TransactionResponseReceived
        (
            PaymentContext context,
            POSTransactionResponse resp
        )
        {
            Payment ctxt = context.getOwner();

            // A transaction reply has three outcomes. isSuccessful leads to Confirmed. Otherwise
            // isDeclined leads to DeclinedOnlineFinished with DECLINED_ONLINE. Anything else is
            // treated like a failed confirmation. isSuccessful is checked first, so a reply
            // reporting both counts as confirmed.
            if (resp.isSuccessful())
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setTransactionResponse(resp);
                }
                finally
                {
                    context.setState(PaymentMap.Confirmed);
                    context.getState().Entry(context);
                }
            }
            else if (resp.isDeclined())
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setTransactionResponse(resp);
                    ctxt.setDeclineAbortReason(DeclineAbortReason.DECLINED_ONLINE);
                }
                finally
                {
                    context.setState(PaymentMap.DeclinedOnlineFinished);
                    context.getState().Entry(context);
                }
            }
            else
            {
                // Fallback for replies that are neither successful nor declined.
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setTransactionResponse(resp);
                    ctxt.setDeclineAbortReason(DeclineAbortReason.HOST_CONFIRMATION_RESPONSE_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.ConfirmationError);
                    context.getState().Entry(context);
                }           
            }

            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_Confirmed extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_Confirmed(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal success state; terminalState tells the owner that the payment has finished.
            ctxt.showTransactionConfirmed();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showTransactionConfirmed();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_DCCAskUserDecision extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DCCAskUserDecision(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Shows the DCC offer and asks through the reader. Cancel, DccAccepted, DccRejected or
            // EMVError ends the wait; Timeout is not handled and throws.
            ctxt.showDccQuestion();
            ctxt.emvDccQuestion();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            // Cancelling at the DCC question goes to the reader-side Cancel state, whose Entry
            // calls only emvCancel.
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccAccepted(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                // The acceptance is recorded before UseDCC's Entry reads getDccInfo to change the
                // reader amount.
                ctxt.setDccStatus(DCCStatus.DCC_ACCEPTED);
            }
            finally
            {
                context.setState(PaymentMap.UseDCC);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccRejected(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                // Rejection keeps the original amount and goes straight to cardholder
                // verification.
                ctxt.setDccStatus(DCCStatus.DCC_REJECTED);
            }
            finally
            {
                context.setState(PaymentMap.EMVProcessCVM);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showDccQuestion();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_DCCAskUserDecisionMoto extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DCCAskUserDecisionMoto(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Same question as on the card path. Here acceptance goes to UseDCCMoto and rejection
            // to EMVTransactionDecision, so no Moto state ever reaches EMVProcessCVM.
            ctxt.showDccQuestion();
            ctxt.emvDccQuestion();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccAccepted(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                ctxt.setDccStatus(DCCStatus.DCC_ACCEPTED);
            }
            finally
            {
                context.setState(PaymentMap.UseDCCMoto);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccRejected(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                ctxt.setDccStatus(DCCStatus.DCC_REJECTED);
            }
            finally
            {
                // On the Moto path, rejection goes directly to the transaction decision.
                context.setState(PaymentMap.EMVTransactionDecision);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showDccQuestion();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_DCCDecision extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DCCDecision(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks the owner whether the payment qualifies for DCC; the answer comes back as
            // DccDecisionMade.
            ctxt.makeDccDecision();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccDecisionMade
        (
            PaymentContext context,
            DCCStatus result
        )
        {
            Payment ctxt = context.getOwner();

            // Only DCC_ELIGIBLE goes on to ask the host for an offer, and nothing is stored at
            // that point because DCCOfferRequest records the host's status later. Any other result
            // is stored as the DCC status, and verification starts without an offer.
            if (result == DCCStatus.DCC_ELIGIBLE)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.DCCOfferRequest);
                context.getState().Entry(context);
            }
            else
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDccStatus(result);
                }
                finally
                {
                    context.setState(PaymentMap.EMVProcessCVM);
                    context.getState().Entry(context);
                }
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                // Shows the processing screen; makeDccDecision is not repeated.
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_DCCDecisionMoto extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DCCDecisionMoto(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Moto twin of DCCDecision, entered from RequestManualInfo.
            ctxt.makeDccDecision();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccDecisionMade
        (
            PaymentContext context,
            DCCStatus result
        )
        {
            Payment ctxt = context.getOwner();

            // Same rule as DCCDecision, but the non-eligible path continues to
            // EMVTransactionDecision.
            if (result == DCCStatus.DCC_ELIGIBLE)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.DCCOfferRequestMoto);
                context.getState().Entry(context);
            }
            else
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDccStatus(result);
                }
                finally
                {
                    context.setState(PaymentMap.EMVTransactionDecision);
                    context.getState().Entry(context);
                }
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_DCCOfferRequest extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DCCOfferRequest(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Requests a DCC offer from the host. A failed response code, a non-eligible status
            // and a communication error all record a status and continue to EMVProcessCVM without
            // DCC. Timeout is not handled here and throws, and EMVError is dropped.
            ctxt.showHostCommunication();
            ctxt.sendDccOfferRequest();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccResponseReceived
        (
            PaymentContext context,
            POSDCCOfferResponse resp
        )
        {
            Payment ctxt = context.getOwner();

            // Checked in order. A failed response code records DCC_ERROR, whatever status the
            // reply carries. A successful reply that is not DCC_ELIGIBLE stores the host's status.
            // Only an eligible reply stores the offer info through the two-argument setDccStatus
            // and asks the cardholder.
            if (resp.getResponseCode() != POSResponseCode.SUCCESS)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDccStatus(DCCStatus.DCC_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.EMVProcessCVM);
                    context.getState().Entry(context);
                }
            }
            else if (resp.getDccStatus() != DCCStatus.DCC_ELIGIBLE)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDccStatus(resp.getDccStatus());
                }
                finally
                {
                    context.setState(PaymentMap.EMVProcessCVM);
                    context.getState().Entry(context);
                }
            }
            else if (resp.getDccStatus() == DCCStatus.DCC_ELIGIBLE)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDccStatus(resp.getDccStatus(), resp.getDccInfo());
                }
                finally
                {
                    context.setState(PaymentMap.DCCAskUserDecision);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.DccResponseReceived(context, resp);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void HostCommunicationError(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                // A lost connection is recorded as DCC_ERROR, the same as a failed response code.
                ctxt.setDccStatus(DCCStatus.DCC_ERROR);
            }
            finally
            {
                context.setState(PaymentMap.EMVProcessCVM);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                // Redraw only; sendDccOfferRequest is not sent again.
                ctxt.showHostCommunication();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_DCCOfferRequestMoto extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DCCOfferRequestMoto(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Moto twin of DCCOfferRequest. Every non-eligible outcome continues to
            // EMVTransactionDecision instead of EMVProcessCVM.
            ctxt.showHostCommunication();
            ctxt.sendDccOfferRequest();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void DccResponseReceived
        (
            PaymentContext context,
            POSDCCOfferResponse resp
        )
        {
            Payment ctxt = context.getOwner();

            if (resp.getResponseCode() != POSResponseCode.SUCCESS)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDccStatus(DCCStatus.DCC_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.EMVTransactionDecision);
                    context.getState().Entry(context);
                }
            }
            else if (resp.getDccStatus() != DCCStatus.DCC_ELIGIBLE)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDccStatus(resp.getDccStatus());
                }
                finally
                {
                    context.setState(PaymentMap.EMVTransactionDecision);
                    context.getState().Entry(context);
                }
            }
            else if (resp.getDccStatus() == DCCStatus.DCC_ELIGIBLE)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    // For an eligible reply, the offer info is stored before
                    // DCCAskUserDecisionMoto's Entry shows it.
                    ctxt.setDccStatus(resp.getDccStatus(), resp.getDccInfo());
                }
                finally
                {
                    context.setState(PaymentMap.DCCAskUserDecisionMoto);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.DccResponseReceived(context, resp);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void HostCommunicationError(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                ctxt.setDccStatus(DCCStatus.DCC_ERROR);
            }
            finally
            {
                context.setState(PaymentMap.EMVTransactionDecision);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showHostCommunication();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_DeclinedOffline extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DeclinedOffline(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal decline state. The reason comes from the transition that led here, for
            // example CARD_BLOCKED, CARD_NOT_SUPPORTED, CARD_UNUSABLE or DECLINED_OFFLINE.
            ctxt.showTransactionDeclined();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showTransactionDeclined();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_DeclinedOnline extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DeclinedOnline(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Tells the card that the transaction is declined. The card answers with EMVDeclined
            // or EMVError, and both finish in DeclinedOnlineFinished, so a card error here cannot
            // turn the decline into an abort.
            ctxt.showEMVProcessing();
            ctxt.emvDeclineTransaction();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVDeclined(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.DeclinedOnlineFinished);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.DeclinedOnlineFinished);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_DeclinedOnlineFinished extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_DeclinedOnlineFinished(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal state after an online decline, whether the card confirmed it or reported an
            // error. It is also reached after a declined transaction reply in ConfirmationRequest.
            ctxt.showTransactionDeclined();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showTransactionDeclined();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVCardReadError extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVCardReadError(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal state reached only from EMVMagstripeFallback, when a swipe fails with no
            // retries left; no DeclineAbortReason is set on the way in.
            ctxt.showCardReadError();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showCardReadError();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVEnterPIN extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVEnterPIN(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Starts PIN entry on the reader. Every way out runs Exit first, so emvEndEnterPIN
            // always runs before the next state's Entry.
            ctxt.showEMVEnterPIN();
            ctxt.emvStartEnterPIN();
            return;
        }

        //-------------------------------------------------------------
        //      _exit_method
        //-------------------------------------------------------------
        @Override
        protected void Exit(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Paired with emvStartEnterPIN in Entry; together they bracket each PIN session.
            ctxt.emvEndEnterPIN();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            // Cancel, like Timeout, goes to the reader-side Cancel state after Exit has already
            // ended the PIN session.
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVPINEntered(PaymentContext context)
        {
            context.getState().Exit(context);
            // Back to EMVProcessCVM, whose Entry calls getNextCVM again. The loop runs until the
            // card reports VERIFIED, INVALID or another method.
            context.setState(PaymentMap.EMVProcessCVM);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVPINIncorectEntered(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Exit then Entry of this same state: the PIN session ends, the message is shown, and
            // a new session starts. The pause runs inside the event call, which holds the
            // context's monitor, so other event calls wait for it. No attempt limit is kept in
            // this class.
            context.getState().Exit(context);
            context.clearState();

            try
            {
                ctxt.showPinIncorectEntered();
                ctxt.sleepForMillis(2000);
            }
            finally
            {
                context.setState(PaymentMap.EMVEnterPIN);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVEnterPIN();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVPrepareAuthorizationRequest extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVPrepareAuthorizationRequest(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks the card for authorization data before going online; the data comes back as
            // EMVAuthorizationDataReceived.
            ctxt.emvGetAuthorizationData();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVAuthorizationDataReceived
        (
            PaymentContext context,
            EMVAuthorizationData authData
        )
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                // prepareAuthorizationData runs before AuthorizationRequest's Entry calls
                // sendAuthorizationRequest.
                ctxt.prepareAuthorizationData(authData);
            }
            finally
            {
                context.setState(PaymentMap.AuthorizationRequest);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            // A timeout waiting for the card data goes to the reader-side Cancel state, as Cancel
            // does.
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVPrepareTransactionRequest extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVPrepareTransactionRequest(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Makes the same card call as the authorization path, but after an offline approval.
            // The data leads directly to ConfirmationRequest without any authorization request.
            ctxt.emvGetAuthorizationData();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVAuthorizationDataReceived
        (
            PaymentContext context,
            EMVAuthorizationData authData
        )
        {
            Payment ctxt = context.getOwner();

            context.getState().Exit(context);
            context.clearState();

            try
            {
                ctxt.prepareAuthorizationData(authData);
            }
            finally
            {
                context.setState(PaymentMap.ConfirmationRequest);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVProcessCVM extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVProcessCVM(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks the owner for the next cardholder verification method; the answer arrives as
            // ProcessCVM. Entered from the card-path DCC states and again after each accepted PIN.
            ctxt.showEMVProcessing();
            ctxt.getNextCVM();
            return;
        }

        //-------------------------------------------------------------
        //      _exit_method
        //-------------------------------------------------------------
        @Override
        protected void Exit(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Runs on every exit, including the move to EMVEnterPIN, so it is called once for each
            // pass through this state.
            ctxt.emvLeaveProcessCVM();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ProcessCVM
        (
            PaymentContext context,
            CardholderVerificationMethod cvm
        )
        {
            Payment ctxt = context.getOwner();

            // PIN starts PIN entry, and VERIFIED moves on to the transaction decision. INVALID
            // declines offline with CARD_UNUSABLE. Any other value aborts with UNSPECIFIED_ERROR.
            if (cvm == CardholderVerificationMethod.PIN)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVEnterPIN);
                context.getState().Entry(context);
            }
            else if (cvm == CardholderVerificationMethod.VERIFIED)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVTransactionDecision);
                context.getState().Entry(context);
            }
            else if (cvm == CardholderVerificationMethod.INVALID)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDeclineAbortReason(DeclineAbortReason.CARD_UNUSABLE);
                }
                finally
                {
                    context.setState(PaymentMap.DeclinedOffline);
                    context.getState().Entry(context);
                }
            }
            else
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDeclineAbortReason(DeclineAbortReason.UNSPECIFIED_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.Aborted);
                    context.getState().Entry(context);
                }
            }
            
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            // A timeout while waiting for the method goes to the reader-side Cancel state.
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVTransactionDecision extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVTransactionDecision(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Calls emvMakeTransactionDecision, whose reply chooses offline approval, going online
            // or an offline decline. Entered from EMVProcessCVM on the card path, and from the
            // Moto DCC states on the manual path.
            ctxt.showEMVProcessing();
            ctxt.emvMakeTransactionDecision();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVTransactionDecisionMade
        (
            PaymentContext context,
            TransactionDecision decision
        )
        {
            Payment ctxt = context.getOwner();
            
            // APPROVED and DECLINED both select the offline authorization strategy, and ONLINE
            // selects the online one. Any other value reaches Default and throws.
            if (decision == TransactionDecision.APPROVED)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.chooseOfflineTransactionAuthorizationStrategy();
                }
                finally
                {
                    // An offline approval still sends a confirmation to the host, through
                    // EMVPrepareTransactionRequest and then ConfirmationRequest.
                    context.setState(PaymentMap.EMVPrepareTransactionRequest);
                    context.getState().Entry(context);
                }
            }
            else if (decision == TransactionDecision.ONLINE)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.chooseOnlineTransactionAuthorizationStrategy();
                }
                finally
                {
                    context.setState(PaymentMap.EMVPrepareAuthorizationRequest);
                    context.getState().Entry(context);
                }
            }
            else if (decision == TransactionDecision.DECLINED)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.chooseOfflineTransactionAuthorizationStrategy();
                    // An offline decline records DECLINED_OFFLINE and ends in DeclinedOffline
                    // without contacting the host.
                    ctxt.setDeclineAbortReason(DeclineAbortReason.DECLINED_OFFLINE);
                }
                finally
                {
                    context.setState(PaymentMap.DeclinedOffline);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.EMVTransactionDecisionMade(context, decision);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVInit extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVInit(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // First state. emvInit starts the reader, and EMVInitialized or EMVError answers;
            // other events throw.
            ctxt.showEMVInit();
            ctxt.emvInit();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVInitialized(PaymentContext context)
        {
            // CARD_PRESENT goes to the insert prompt, and MANUAL_ENTRY to the manual path. Any
            // other mode reaches Default, throws TransitionUndefinedException and leaves the
            // machine in EMVInit.
            if (context.getOwner().getTransactionMode() == TransactionMode.CARD_PRESENT)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVInsertCard);
                context.getState().Entry(context);
            }
            else if (context.getOwner().getTransactionMode() == TransactionMode.MANUAL_ENTRY)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.ManualEntry);
                context.getState().Entry(context);
            }
            else
            {
                super.EMVInitialized(context);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVInit();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVInsertCard extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVInsertCard(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Prompts for a card. Answered by EMVCardInserted, EMVMagstripeDragged, EMVError,
            // Cancel or Timeout. Re-entering from the retry loop does not reset the retry count.
            ctxt.showEMVInsertCard();
            ctxt.emvInsertCard();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVCardInserted
        (
            PaymentContext context,
            CardEntryMode type
        )
        {
            Payment ctxt = context.getOwner();

            // A valid insert goes to validation without touching the count. An invalid one spends
            // a retry and asks for removal. For example, 2 remaining becomes 1 and EMVRemoveCard
            // prompts for another insert; 1 becomes 0 and removal leads to magstripe fallback.
            // With 0 remaining the event reaches Default and throws.
            if (type.isValidCard())
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVValidateCard);
                context.getState().Entry(context);
            }
            else if (ctxt.cardRetriesRemaining() > 0)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.decrementCardRetriesRemaining();
                }
                finally
                {
                    context.setState(PaymentMap.EMVRemoveCard);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.EMVCardInserted(context, type);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVMagstripeDragged
        (
            PaymentContext context,
            CardEntryMode type
        )
        {
            Payment ctxt = context.getOwner();

            // While waiting for a chip insert, only a MAGSTRIPE swipe is validated. Any other mode
            // keeps this state, re-arms emvInsertCard and shows the use-the-reader message,
            // without Exit or Entry and without spending a retry.
            if (type == CardEntryMode.MAGSTRIPE)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVValidateCard);
                context.getState().Entry(context);
            }
            else
            {
                PaymentState endState = context.getState();

                context.clearState();
                try
                {
                    ctxt.emvInsertCard();
                    ctxt.showUseEMVReader();
                }
                finally
                {
                    context.setState(endState);
                }
            }

            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVInsertCard();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            // A timeout at the insert prompt goes to the reader-side Cancel state.
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVMagstripeFallback extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVMagstripeFallback(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks for a swipe. Entered from EMVRemoveCard once the chip retries are spent (the
            // count is reset on the way), or from EMVValidateCard on ICC_UNUSABLE with the count
            // unchanged.
            ctxt.showDragMagstripe();
            ctxt.emvDragMagstripe();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVMagstripeDragged
        (
            PaymentContext context,
            CardEntryMode type
        )
        {
            Payment ctxt = context.getOwner();

            // MAGSTRIPE or FALLBACK swipes are validated. Otherwise a remaining retry is spent and
            // the swipe prompt is re-armed in place; with none left the payment ends in
            // EMVCardReadError. For example, with 1 left a bad swipe leaves 0, and a second bad
            // swipe ends the payment.
            if ((type == CardEntryMode.MAGSTRIPE) || (type == CardEntryMode.FALLBACK))
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVValidateCard);
                context.getState().Entry(context);
            }
            else if (ctxt.cardRetriesRemaining() > 0)
            {
                PaymentState endState = context.getState();

                context.clearState();
                try
                {
                    ctxt.decrementCardRetriesRemaining();
                    ctxt.emvDragMagstripe();
                }
                finally
                {
                    context.setState(endState);
                }
            }
            else if (ctxt.cardRetriesRemaining() <= 0)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVCardReadError);
                context.getState().Entry(context);
            }
            else
            {
                super.EMVMagstripeDragged(context, type);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showDragMagstripe();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            // A timeout at the swipe prompt goes to the reader-side Cancel state.
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVRemoveCard extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVRemoveCard(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks for the card to be removed after an unusable insert or an INVALID validation;
            // the retry count has already been lowered on the way in.
            ctxt.showRemoveCard();
            ctxt.emvRemoveCard();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVCardRemoved
        (
            PaymentContext context,
            CardEntryMode type
        )
        {
            Payment ctxt = context.getOwner();

            // At 0 or below, the count is reset and the chip is abandoned for magstripe fallback.
            // Above 0, the chip prompt is shown again.
            if (ctxt.cardRetriesRemaining() <= 0)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.resetCardRetriesRemaining();
                }
                finally
                {
                    context.setState(PaymentMap.EMVMagstripeFallback);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.cardRetriesRemaining() > 0)
            {
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVInsertCard);
                context.getState().Entry(context);
            }
            else
            {
                super.EMVCardRemoved(context, type);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showRemoveCard();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            // A timeout waiting for removal goes to the reader-side Cancel state.
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_EMVValidateCard extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_EMVValidateCard(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Validates the card just read; CardValidationFinished carries the result. Cancel here
            // goes straight to Cancelled, skipping the emvCancel that the Cancel state would send.
            ctxt.showEMVProcessing();
            ctxt.emvValidateCard();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancelled);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void CardValidationFinished
        (
            PaymentContext context,
            ValidationResult result
        )
        {
            Payment ctxt = context.getOwner();

            // A negative retry count is checked before the result. Whatever the card returned, it
            // ends in CardValidationError with CARD_READ_ERROR.
            if (ctxt.cardRetriesRemaining() < 0)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDeclineAbortReason(DeclineAbortReason.CARD_READ_ERROR);
                }
                finally
                {
                    context.setState(PaymentMap.CardValidationError);
                    context.getState().Entry(context);
                }
            }
            else if (result.getCardValidationResult() == CardValidationResult.BLOCKED)
            {
                // BLOCKED and CARD_NOT_SUPPORTED both decline offline, each with its own reason.
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDeclineAbortReason(DeclineAbortReason.CARD_BLOCKED);
                }
                finally
                {
                    context.setState(PaymentMap.DeclinedOffline);
                    context.getState().Entry(context);
                }
            }
            else if (result.getCardValidationResult() == CardValidationResult.ICC_UNUSABLE)
            {
                // ICC_UNUSABLE goes to magstripe fallback without spending or resetting a retry.
                context.getState().Exit(context);
                context.setState(PaymentMap.EMVMagstripeFallback);
                context.getState().Entry(context);
            }
            else if (result.getCardValidationResult() == CardValidationResult.CONTACTLESS_CANNOT_BE_USED)
            {
                // CONTACTLESS_CANNOT_BE_USED and MAGSTRIPE_CANNOT_BE_USED show their message for
                // 2000 ms and return to the insert prompt, again without spending a retry.
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.showContactlessCardCannotBeUsed();
                    ctxt.sleepForMillis(2000);
                }
                finally
                {
                    context.setState(PaymentMap.EMVInsertCard);
                    context.getState().Entry(context);
                }
            }
            else if (result.getCardValidationResult() == CardValidationResult.MAGSTRIPE_CANNOT_BE_USED)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.showUseEMVReader();
                    ctxt.sleepForMillis(2000);
                }
                finally
                {
                    context.setState(PaymentMap.EMVInsertCard);
                    context.getState().Entry(context);
                }
            }
            else if (result.getCardValidationResult() == CardValidationResult.CARD_NOT_SUPPORTED)
            {
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.setDeclineAbortReason(DeclineAbortReason.CARD_NOT_SUPPORTED);
                }
                finally
                {
                    context.setState(PaymentMap.DeclinedOffline);
                    context.getState().Entry(context);
                }
            }
            else if (result.getCardValidationResult() == CardValidationResult.INVALID)
            {
                // INVALID spends a retry and asks for removal, joining the EMVRemoveCard loop.
                context.getState().Exit(context);
                context.clearState();

                try
                {
                    ctxt.decrementCardRetriesRemaining();
                }
                finally
                {
                    context.setState(PaymentMap.EMVRemoveCard);
                    context.getState().Entry(context);
                }
            }
            else if (result.getCardValidationResult() == CardValidationResult.VALID)
            {
                // VALID continues to the card-path DCC decision.
                context.getState().Exit(context);
                context.setState(PaymentMap.DCCDecision);
                context.getState().Entry(context);
            }
            else
            {
                // Any result not listed above ends in CardValidationError without a
                // DeclineAbortReason.
                context.getState().Exit(context);
                context.setState(PaymentMap.CardValidationError);
                context.getState().Entry(context);
            }

            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVConsumerDevicePresented(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // The message is shown for 500 ms before the machine returns to the insert prompt; no
            // retry is spent.
            context.getState().Exit(context);
            context.clearState();

            try
            {
                ctxt.showConsumerDevicePresented();
                ctxt.sleepForMillis(500);
            }
            finally
            {
                context.setState(PaymentMap.EMVInsertCard);
                context.getState().Entry(context);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_ManualEntry extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_ManualEntry(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Start of the manual path. emvManualEntry begins input, and ManualEntryFinished moves
            // on to request the card data.
            ctxt.showManualEntry();
            ctxt.emvManualEntry();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ManualEntryFinished(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.RequestManualCardData);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showManualEntry();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_InDoubt extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_InDoubt(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal state, reached only by Cancel from InDoubtQuestion after a communication
            // error during confirmation.
            ctxt.showTransactionInDoubt();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showTransactionInDoubt();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_InDoubtQuestion extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_InDoubtQuestion(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks whether to retry the confirmation. confirmationRequested(true) marks this
            // request, where AskConfirmation passes false. No Timeout handler exists here.
            ctxt.showInDoubtQuestion();
            ctxt.confirmationRequested(true);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.InDoubt);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Confirm(PaymentContext context)
        {
            context.getState().Exit(context);
            // Confirm resends. Re-entering ConfirmationRequest runs sendConfirmationRequest again,
            // and another communication error returns here, so the loop can repeat any number of
            // times.
            context.setState(PaymentMap.ConfirmationRequest);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showInDoubtQuestion();
                ctxt.confirmationRequested(true);
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_InputSignature extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_InputSignature(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Shows the signature screen and asks the owner for a signature. Cancel is not handled
            // here and throws; Timeout cancels at the host.
            ctxt.showInputSignature();
            ctxt.signatureRequested();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                // Repeats signatureRequested on reactivation, not just the screen.
                ctxt.showInputSignature();
                ctxt.signatureRequested();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void SignatureInputDone(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.AskSignatureConfirmation);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.CancelOnline);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_ReversalRequestOnError extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_ReversalRequestOnError(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Sends a host cancellation after a reader error or a cancel during or after
            // authorization. Every outcome (reply, communication error or timeout) ends in
            // Aborted.
            ctxt.showHostCommunication();
            ctxt.hostSendCancellation();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void HostCommunicationError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showHostCommunication();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ReversalResponseReceived
        (
            PaymentContext context,
            POSCancellationResponse resp
        )
        {
            // The reply is not inspected; even a successful reversal ends in Aborted.
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_ReversalRequestOnOfflineDecline extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_ReversalRequestOnOfflineDecline(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Records DECLINED_OFFLINE before sending the cancellation, so the reason is set
            // whichever way the reversal ends. Every outcome leads to DeclinedOffline.
            ctxt.setDeclineAbortReason(DeclineAbortReason.DECLINED_OFFLINE);
            ctxt.showHostCommunication();
            ctxt.hostSendCancellation();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void HostCommunicationError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.DeclinedOffline);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showHostCommunication();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ReversalResponseReceived
        (
            PaymentContext context,
            POSCancellationResponse resp
        )
        {
            // The reply content is not inspected.
            context.getState().Exit(context);
            context.setState(PaymentMap.DeclinedOffline);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Timeout(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.DeclinedOffline);
            context.getState().Entry(context);
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_RequestManualCardData extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_RequestManualCardData(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Requests the manually entered card data without showing a screen of its own;
            // Reactivated redraws the manual-entry screen instead.
            ctxt.emvRequestManualCardData();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ManualCardDataReceived(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.RequestManualInfo);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showManualEntry();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_RequestManualInfo extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_RequestManualInfo(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Asks the owner for the remaining manual details; ManualInfoReceived starts the Moto
            // DCC decision. EMVError is not overridden here, so it is dropped.
            ctxt.showRequestManualInfo();
            ctxt.manualInfoRequested();
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void Cancel(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Cancel);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void ManualInfoReceived(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.DCCDecisionMoto);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showRequestManualInfo();
                // Repeats manualInfoRequested as well as the screen on reactivation.
                ctxt.manualInfoRequested();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_UseDCC extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_UseDCC(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            ctxt.showEMVProcessing();
            // Changes the reader amount to the card amount and currency read from getDccInfo. The
            // reply EMVAmountChanged continues to EMVProcessCVM.
            ctxt.emvChangeAmount(ctxt.getDccInfo().getCardAmount(),
                                 ctxt.getDccInfo().getCardCurrency());
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVAmountChanged(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.EMVProcessCVM);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    private final static class PaymentMap_UseDCCMoto extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_UseDCCMoto(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            ctxt.showEMVProcessing();
            // The same amount change for the manual path; the reply continues to
            // EMVTransactionDecision.
            ctxt.emvChangeAmount(ctxt.getDccInfo().getCardAmount(),
                                 ctxt.getDccInfo().getCardCurrency());
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVAmountChanged(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.EMVTransactionDecision);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _transition_method
        //-------------------------------------------------------------
        @Override
        protected void EMVError(PaymentContext context)
        {
            context.getState().Exit(context);
            context.setState(PaymentMap.Aborted);
            context.getState().Entry(context);
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showEMVProcessing();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }

    //*****************************************************************
    //      _context_class
    //*****************************************************************
    final static class PaymentMap_Cancelled extends PaymentMap_Default
    {
        //-------------------------------------------------------------
        //      _context_method
        //-------------------------------------------------------------
        private PaymentMap_Cancelled(String name, int id)
        {
            super(name, id);
            return;
        }

        //-------------------------------------------------------------
        //      _entry_method
        //-------------------------------------------------------------
        @Override
        protected void Entry(PaymentContext context)
        {
            Payment ctxt = context.getOwner();

            // Terminal state after a reader cancel, a successful host cancellation, or Cancel
            // during card validation.
            ctxt.showCancelled();
            ctxt.terminalState();
            return;
        }

        //-------------------------------------------------------------
        //      _reactivate_method
        //-------------------------------------------------------------
        @Override
        protected void Reactivated(PaymentContext context)
        {
            Payment ctxt = context.getOwner();
            PaymentState endState = context.getState();

            context.clearState();
            try
            {
                ctxt.showCancelled();
            }
            finally
            {
                context.setState(endState);
            }
            return;
        }
    }
}
