/*
 * Observer that unregisters itself from its controller once the finished event reaches it, so each
 * startDiscovery registration lasts for one discovery run.
 */
package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import android.bluetooth.BluetoothDevice;

import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableController;

final class SelfRemovingDiscoveryObserver extends ForwardingDiscoveryObserver {

	private ObservableController<DiscoveryProgressObserver<BluetoothDevice>> controller;

	public SelfRemovingDiscoveryObserver(DiscoveryProgressObserver<BluetoothDevice> observer,
			ObservableController<DiscoveryProgressObserver<BluetoothDevice>> controller) {
		super(observer);
		this.controller = controller;
	}

	@Override
	public final void onDiscoveryFinished() {
		// Forwards first and removes afterwards, so the wrapped observer still hears the finish.
		// The method is final, so the removal cannot be skipped by a subclass.
		super.onDiscoveryFinished();
		this.controller.removeStateObserver(this);
	}

}
