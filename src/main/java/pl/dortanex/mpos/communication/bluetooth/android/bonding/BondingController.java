/*
 * Fans bond-state events out to the BondingObserver instances registered on this controller. The
 * receiver it creates holds an inner observer that calls dispatchStateChanged. That method wraps
 * notifyStateChanged in a FunctionCallback and hands it to the base class's
 * launchFunctionOnObservers.
 */
package pl.dortanex.mpos.communication.bluetooth.android.bonding;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import pl.dortanex.mpos.communication.bluetooth.android.observers.FunctionCallback;
import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableBroadcastReceiverController;
import pl.dortanex.mpos.communication.bluetooth.android.observers.RegisterAbilityBroadcastReceiver;

final class BondingController extends ObservableBroadcastReceiverController<BondStateBroadcastReceiver, BondingObserver> {

	public BondingController(Context ctx) {
		super(ctx);
	}

	@Override
	public BondStateBroadcastReceiver createReceiverInstance() {
		BondStateBroadcastReceiver receiver = new BondStateBroadcastReceiver();
		// The receiver holds only this bridge and never the registered observers, so each event is
		// routed through the controller's dispatch method.
		BondingObserver observer = new BondingObserver() {
			@Override
			public void notifyStateChanged(BondingState status, BluetoothDevice device) {
				dispatchStateChanged(status, device);
			}
		};
		receiver.observer = observer;
		return receiver;
	}

	/**
	 * Synchronized on the controller, so two bond broadcasts dispatched at once are passed to
	 * launchFunctionOnObservers one after the other.
	 */
	final synchronized void dispatchStateChanged(final BondingState state, final BluetoothDevice device) {
		launchFunctionOnObservers(new FunctionCallback<BondingObserver>() {
			@Override
			public void call(BondingObserver observer) {
				observer.notifyStateChanged(state, device);
			}
		});
	}
}
