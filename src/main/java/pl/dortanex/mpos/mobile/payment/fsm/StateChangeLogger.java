/*
 * Listens for property changes fired by a statemap FSM context and writes one info line for each.
 * The line names the transition in progress and the old and new states.
 */
package pl.dortanex.mpos.mobile.payment.fsm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import statemap.FSMContext;
import statemap.State;

public class StateChangeLogger implements PropertyChangeListener {
    private static final Logger log = LoggerFactory.getLogger(StateChangeLogger.class);

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The casts require the event source to be an FSMContext and both values to be States; any
        // other event throws ClassCastException.
        FSMContext fsm = (FSMContext) event.getSource();
        State prevState = (State) event.getOldValue();
        State newState = (State) event.getNewValue();
        String transition = fsm.getTransition();
        log.info(String.format("State change (%s): %s -> %s", transition, prevState, newState));
    }
}
