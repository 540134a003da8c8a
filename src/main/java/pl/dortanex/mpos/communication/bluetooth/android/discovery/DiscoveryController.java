/*
 * Delivers discovery events to every DiscoveryProgressObserver registered on this controller;
 * BluetoothDiscoveryManagerImpl adds and removes those observers. createReceiverInstance builds a
 * DiscoveryBroadcastReceiver whose observer is a bridge back into this controller. Each bridge
 * callback calls the matching dispatch method. That method wraps one observer call in a
 * FunctionCallback and hands it to the base class's launchFunctionOnObservers.
 */
package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import pl.dortanex.mpos.communication.bluetooth.android.observers.FunctionCallback;
import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableBroadcastReceiverController;
import pl.dortanex.mpos.communication.bluetooth.android.observers.RegisterAbilityBroadcastReceiver;

final class DiscoveryController extends ObservableBroadcastReceiverController<DiscoveryBroadcastReceiver, DiscoveryProgressObserver<BluetoothDevice>> {

	public DiscoveryController(Context context) {
		super(context);
	}

	@Override
	public DiscoveryBroadcastReceiver createReceiverInstance() {
		DiscoveryBroadcastReceiver receiver = new DiscoveryBroadcastReceiver();
		// The bridge keeps the receiver unaware of the individual observers, so one receiver
		// instance serves all of them.
		DiscoveryProgressObserver<BluetoothDevice> observer = new DiscoveryProgressObserver<BluetoothDevice>() {
			@Override
			public void onDeviceFound(BluetoothDevice device) {
				dispatchDeviceFound(device);
			}

			@Override
			public void onDiscoveryStarted() {
				dispatchDiscoveryStarted();
			}

			@Override
			public void onDiscoveryFinished() {
				dispatchDiscoveryFinished();
			}
		};
		receiver.observer = observer;
		return receiver;
	}

	/**
	 * All three dispatch methods synchronize on the controller. Started, found and finished events
	 * are therefore handed to launchFunctionOnObservers one at a time, in the order in which they
	 * acquire the lock.
	 */
	final synchronized void dispatchDiscoveryStarted() {
		launchFunctionOnObservers(new FunctionCallback<DiscoveryProgressObserver<BluetoothDevice>>() {
			@Override
			public void call(DiscoveryProgressObserver<BluetoothDevice> observer) {
				observer.onDiscoveryStarted();
			}
		});
	}

	final synchronized void dispatchDiscoveryFinished() {
		launchFunctionOnObservers(new FunctionCallback<DiscoveryProgressObserver<BluetoothDevice>>() {
			@Override
			public void call(DiscoveryProgressObserver<BluetoothDevice> observer) {
				observer.onDiscoveryFinished();
			}
		});
	}

	/**
	 * The callback captures the final device, so every observer is given the same BluetoothDevice
	 * instance.
	 */
	final synchronized void dispatchDeviceFound(final BluetoothDevice device) {
		launchFunctionOnObservers(new FunctionCallback<DiscoveryProgressObserver<BluetoothDevice>>() {
			@Override
			public void call(DiscoveryProgressObserver<BluetoothDevice> observer) {
				observer.onDeviceFound(device);
			}
		});
	}

}
