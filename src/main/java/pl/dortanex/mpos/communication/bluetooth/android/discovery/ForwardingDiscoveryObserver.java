/*
 * Base decorator that passes every discovery callback unchanged to a wrapped observer. Subclasses
 * override single callbacks to add behaviour around the forwarding.
 */
package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import android.bluetooth.BluetoothDevice;

abstract class ForwardingDiscoveryObserver implements DiscoveryProgressObserver<BluetoothDevice> {

	/**
	 * The delegate that receives every forwarded callback.
	 */
	private DiscoveryProgressObserver<BluetoothDevice> observer;

	public ForwardingDiscoveryObserver(DiscoveryProgressObserver<BluetoothDevice> observer) {
		this.observer = observer;
	}

	@Override
	public void onDiscoveryStarted() {
		observer.onDiscoveryStarted();
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		observer.onDeviceFound(device);
	}

	@Override
	public void onDiscoveryFinished() {
		observer.onDiscoveryFinished();
	}

}
