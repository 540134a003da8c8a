/*
 * Turns statemap state changes of the payment state machine into user-facing statuses for a
 * Payment. For each "State" property event it looks up the new state in a static table, falls back
 * to ABORTED for states not listed, and picks a decline or cancel reason from the payment data for
 * logging. An accepted pre-authorization is reported as PREAUTHORIZED. The status goes to
 * payment.updateStatus together with a TransactionAdvanceState built from the short names of the
 * old and new states and the transition name.
 */
package pl.dortanex.mpos.mobile.payment.process;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.payment.model.TransactionAdvanceState;
import pl.dortanex.mpos.tms.api.TransactionType;

import statemap.FSMContext;
import statemap.State;

/**
 * Konwersja zmian stanu maszyny stanów (PaymentContext) na stan transakcji i zdarzenia informacyjne.
 */
public class PaymentStateChangeListener implements PropertyChangeListener {
	private static final Logger LOG = LoggerFactory.getLogger(PaymentStateChangeListener.class);

	/**
	 * Keyed on the new state only; every state missing here, including intermediate ones, is
	 * reported as ABORTED.
	 */
	static final HashMap<State,PaymentUserStatus> stateToStatus = new HashMap<State,PaymentUserStatus>();

	static {
		stateToStatus.put(PaymentContext.PaymentMap.Confirmed, PaymentUserStatus.ACCEPTED);
		stateToStatus.put(PaymentContext.PaymentMap.DeclinedOffline, PaymentUserStatus.DECLINED);
		stateToStatus.put(PaymentContext.PaymentMap.DeclinedOnline, PaymentUserStatus.DECLINED);
		stateToStatus.put(PaymentContext.PaymentMap.DeclinedOnlineFinished, PaymentUserStatus.DECLINED);
		stateToStatus.put(PaymentContext.PaymentMap.ReversalRequestOnOfflineDecline, PaymentUserStatus.DECLINED);

		stateToStatus.put(PaymentContext.PaymentMap.InDoubt, PaymentUserStatus.IN_DOUBT);
		stateToStatus.put(PaymentContext.PaymentMap.InDoubtQuestion, PaymentUserStatus.IN_DOUBT);
		stateToStatus.put(PaymentContext.PaymentMap.ConfirmationRequest, PaymentUserStatus.IN_DOUBT);

		stateToStatus.put(PaymentContext.PaymentMap.Cancelled, PaymentUserStatus.CANCELLED);
	}

	private Payment payment;
	
	public PaymentStateChangeListener(Payment payment) {
		this.payment = payment;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Assumes the event source is an FSMContext; any other source throws ClassCastException.
		FSMContext fsm = (FSMContext)event.getSource();
		String propertyName = event.getPropertyName();
		// Events for other property names are ignored, so only state transitions reach
		// updateStatus.
		if(!"State".equals(propertyName))
			return;
		
		State prevState = (State)event.getOldValue();
		State newState = (State)event.getNewValue();

		String transition = fsm.getTransition();
		
		Enum<?> reason = null;
		PaymentData pd = payment.getPaymentData();

		PaymentUserStatus status = makeUserStatus(prevState, newState);

		// A reason is looked up only for DECLINED, ABORTED and CANCELLED; for the other statuses
		// it stays null. It is only logged and is not passed to updateStatus.
		switch(status) {
		case DECLINED:
			reason = pd.getDeclineAbortReason();
			break;
		case ABORTED:
			reason = pd.getDeclineAbortReason();
			break;
		case CANCELLED:
			reason = pd.getCancelReason();
			break;
		default:
			break;
		}
		
		// Checked after the reason switch, so PREAUTHORIZED keeps the null reason of ACCEPTED.
		if(PaymentUserStatus.ACCEPTED == status && TransactionType.PREAUTH == payment.getPaymentData().getTransactionType()) {
			status = PaymentUserStatus.PREAUTHORIZED;
		}
		
		LOG.info(String.format("State change (%s): %s -> %s (%s)", transition, prevState, newState, reason));
		payment.updateStatus(status, new TransactionAdvanceState(stateName(prevState), transition, stateName(newState)));
	}

	/**
	 * Keeps the text after the last dot, e.g. "PaymentMap.Confirmed" gives "Confirmed"; a name
	 * with no dot is returned whole.
	 */
	private String stateName(State state) {
		String path = state.getName();
		String[] parts = path.split("\\.");
		return parts[parts.length-1];
	}

	/**
	 * Only newState is looked up; a state absent from stateToStatus yields ABORTED.
	 */
	private PaymentUserStatus makeUserStatus(State prevState, State newState) {
		PaymentUserStatus status = stateToStatus.get(newState);
		if(status == null)
			return PaymentUserStatus.ABORTED;
		return status;
	}
}
