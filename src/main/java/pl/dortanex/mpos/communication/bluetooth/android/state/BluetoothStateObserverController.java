/*
 * Bridges the state receiver to the registered observers. The receiver is given an inner observer
 * whose on, off and error callbacks fan out to every registered observer. The manager calls the
 * turning-on request and error notifications directly. Each notify method synchronizes on the
 * controller and wraps one observer method in a callback passed to launchFunctionOnObservers.
 */
package pl.dortanex.mpos.communication.bluetooth.android.state;

import android.content.Context;

import pl.dortanex.mpos.communication.bluetooth.android.observers.FunctionCallback;
import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableBroadcastReceiverController;

final class BluetoothStateObserverController extends ObservableBroadcastReceiverController<BluetoothStateReceiver, BluetoothStateObserver> {
    public BluetoothStateObserverController(Context context) {
        super(context);
    }

    @Override
    public final BluetoothStateReceiver createReceiverInstance() {
        // Called from the superclass constructor, so it reads no fields of this subclass. The
        // inner observer only calls this controller's notify methods, which run later.
        BluetoothStateReceiver receiver = new BluetoothStateReceiver();

        receiver.observer = new BluetoothStateObserver() {
            @Override public final void onBluetoothTurnedOn() { notifyTurnedOn(); }
            @Override public final void onBluetoothTurnedOff() { notifyTurnedOff(); }
            @Override public final void onBluetoothError() { notifyError(); }
            // The receiver never calls these two, so they are empty here; the manager delivers
            // them through the public notify methods instead.
            @Override public final void onBluetoothTurningOnRequested() {}
            @Override public final void onBluetoothTurningOnError() {}
        };

        return receiver;
    }

    /**
     * Package-private; it is reached from the receiver's broadcast handling, on whichever thread
     * delivers that broadcast.
     */
    final synchronized void notifyTurnedOn() {
        launchFunctionOnObservers(new FunctionCallback<BluetoothStateObserver>() {
            @Override
            public void call(BluetoothStateObserver observer) {
                observer.onBluetoothTurnedOn();
            }
        });
    }

    final synchronized void notifyTurnedOff() {
        launchFunctionOnObservers(new FunctionCallback<BluetoothStateObserver>() {
            @Override
            public void call(BluetoothStateObserver observer) {
                observer.onBluetoothTurnedOff();
            }
        });
    }

    final synchronized void notifyError() {
        launchFunctionOnObservers(new FunctionCallback<BluetoothStateObserver>() {
            @Override
            public void call(BluetoothStateObserver observer) {
                observer.onBluetoothError();
            }
        });
    }

    /* Notification when requested to turn on */
    public final synchronized void notifyTurningOnRequested() {
        launchFunctionOnObservers(new FunctionCallback<BluetoothStateObserver>() {
            @Override
            public void call(BluetoothStateObserver observer) {
                observer.onBluetoothTurningOnRequested();
            }
        });
    }

    /**
     * Called by the manager only when BluetoothAdapter.enable() returned false.
     */
    public final synchronized void notifyTurningOnError() {
        launchFunctionOnObservers(new FunctionCallback<BluetoothStateObserver>() {
            @Override
            public void call(BluetoothStateObserver observer) {
                observer.onBluetoothTurningOnError();
            }
        });
    }
}
