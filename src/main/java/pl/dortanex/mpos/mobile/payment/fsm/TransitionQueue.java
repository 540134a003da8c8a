/*
 * Runs transitions on a shared FSM one at a time so they never nest. Each call enqueues its
 * transition. An idle FSM makes that caller drain the queue in order. A call made while a
 * transition runs only enqueues, and the outer drain loop runs it later.
 */
package pl.dortanex.mpos.mobile.payment.fsm;

import com.google.common.base.Throwables;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import statemap.FSMContext;

public class TransitionQueue<AppClassContext extends FSMContext> {

	private static final Logger log = LoggerFactory.getLogger(TransitionQueue.class);

	private LinkedList<Transition<AppClassContext>> transitionQueue = new LinkedList<Transition<AppClassContext>>();

	private AppClassContext fsm;

	public TransitionQueue(AppClassContext fsm) {
		this.fsm = fsm;
	}

	// transitions requested while the FSM is already in a transition are queued
	// and run once the current transition has finished
	public synchronized void transition(Transition<AppClassContext> transition) {
		transitionQueue.add(transition);

		if (!fsm.isInTransition()) {
			// dequeue all transitions
			boolean first = true;
			// Transitions that other calls enqueue while run executes are picked up by this same
			// loop.
			while (!transitionQueue.isEmpty()) {
				Transition<AppClassContext> dequeuedTransition = transitionQueue.remove(0);
				// The caller's own transition runs first and is not logged as dequeued.
				if (!first) {
					log.info("{}: Dequeued transition {}", fsm.getName(), dequeuedTransition);
				}
				try {
					dequeuedTransition.run(fsm);
					first = false;
				} catch (Exception e) {
					log.error("Transition " + dequeuedTransition + " threw an exception", e);
					// An exception ends the drain and is rethrown unchecked. Transitions still in
					// the queue wait for the next call.
					throw Throwables.propagate(e);
				}
			}
		} else {
			log.info("{}: Transition {} in transition (queueing)", fsm.getName(), transition);
		}

	}

}
