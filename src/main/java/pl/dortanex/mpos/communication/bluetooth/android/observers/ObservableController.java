/*
 * Keeps a set of observers and fans a callback out to each one. Add, remove, clear, size and
 * broadcast all synchronize on the controller, so a broadcast never interleaves with a change made
 * through these methods. Adding an observer already in the set has no effect, because equal
 * observers collapse into one entry.
 */
package pl.dortanex.mpos.communication.bluetooth.android.observers;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ObservableController<L> implements ObservableControllerInterface<L> {

    /**
     * The set is backed by ConcurrentHashMap, so a null observer cannot be stored, and iteration
     * does not throw if the set changes during a loop.
     */
    protected Set<L> observers = Collections.newSetFromMap(new ConcurrentHashMap<L, Boolean>());

    @Override
    public synchronized void addStateObserver(L observer) {
        observers.add(observer);
    }

    @Override
    public synchronized void removeStateObserver(L observer) {
        observers.remove(observer);
    }

    @Override
    public synchronized void removeAllStateObservers() {
        // Removes the observers one at a time through the iterator, which leaves the set empty,
        // the same as clearing it.
        for(Iterator<L> iterator = observers.iterator(); iterator.hasNext(); ) {
            iterator.next();
            iterator.remove();
        }
    }

    @Override
    public synchronized int getObserversSize() {
        return observers.size();
    }

    protected synchronized void launchFunctionOnObservers(FunctionCallback<L> functionCallback) {
        // Callbacks run on the caller's thread while the controller lock is held. An exception
        // from one observer stops the loop, so later observers are skipped. The lock is reentrant,
        // so an observer may add or remove observers from inside its callback.
        for (L observer : observers) {
            functionCallback.call(observer);
        }
    }
}
