/*
 * Listens for the discovery-started, device-found and discovery-finished broadcasts. It forwards
 * each one as the matching DiscoveryProgressObserver call to its single observer, which
 * DiscoveryController assigns. Broadcasts with any other action fall through every branch and are
 * ignored.
 */
package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.communication.bluetooth.android.observers.RegisterAbilityBroadcastReceiver;

class DiscoveryBroadcastReceiver extends RegisterAbilityBroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(DiscoveryBroadcastReceiver.class);
	/**
	 * Assigned by DiscoveryController.createReceiverInstance. While it is null, every broadcast is
	 * dropped.
	 */
	DiscoveryProgressObserver<BluetoothDevice> observer;

	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (observer == null) {
			return;
		}
		String action = intent.getAction();
		// Each branch maps one of the three filtered actions to exactly one observer callback.
		if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
			logger.debug("Discovery started");
			observer.onDiscoveryStarted();
		} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Appending "" makes a null device name appear in the log as the text "null".
			logger.debug("Found device {}", device.getName() + "");
			observer.onDeviceFound(device);
		} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			logger.debug("Discovery finished");
			observer.onDiscoveryFinished();
		}
	}

}
