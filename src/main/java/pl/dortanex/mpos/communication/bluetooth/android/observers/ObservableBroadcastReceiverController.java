/*
 * Ties a broadcast receiver's registration to the observer set. The receiver is built once in the
 * constructor by the subclass factory. It is registered with the context on every added observer,
 * and unregistered when the set becomes empty or is cleared. All three mutators are synchronized,
 * so a change to the set and the matching register or unregister call happen together.
 */
package pl.dortanex.mpos.communication.bluetooth.android.observers;

import android.content.Context;

public abstract class ObservableBroadcastReceiverController<K extends RegisterAbilityBroadcastReceiver, L> extends ObservableController<L> {
    protected Context context;
    protected K receiver;

    public K getReceiver() {
        return receiver;
    }

    public ObservableBroadcastReceiverController(Context context) {
        this.context = context;
        // The abstract factory runs inside this constructor, before any subclass field initializer
        // or constructor body, so an implementation must not read subclass instance state.
        this.receiver = createReceiverInstance();
    }

    public abstract K createReceiverInstance();

    @Override
    public synchronized void addStateObserver(L observer) {
        super.addStateObserver(observer);
        // registerSelf is called for every added observer, including the second and later ones,
        // not only the first.
        receiver.registerSelf(context);
    }

    @Override
    public synchronized void removeStateObserver(L observer) {
        super.removeStateObserver(observer);

        // The emptiness check runs after removal, so removing an observer that was never added
        // still unregisters the receiver when the set is empty.
        if (observers.isEmpty()) {
            receiver.unregisterSelf(context);
        }
    }

    @Override
    public synchronized void removeAllStateObservers() {
        super.removeAllStateObservers();
        // Unregisters unconditionally, even when the set was already empty before the call.
        receiver.unregisterSelf(context);
    }
}
