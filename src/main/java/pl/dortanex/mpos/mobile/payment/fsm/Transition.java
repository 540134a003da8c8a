package pl.dortanex.mpos.mobile.payment.fsm;

/**
 * One event to fire on a state machine, run by {@link TransitionQueue}.
 */
public interface Transition<AppClassContext> {

	void run(AppClassContext fsm);
}
