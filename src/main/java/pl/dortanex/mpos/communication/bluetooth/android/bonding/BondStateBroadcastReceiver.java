/*
 * Translates Android bond-state broadcasts into BondingState notifications for a single observer,
 * which BondingController assigns after it creates the receiver. The filter subscribes only to
 * bond-state changes. The state extra of each intent chooses the BondingState, and that state is
 * passed on together with the device carried in the same intent.
 */
package pl.dortanex.mpos.communication.bluetooth.android.bonding;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.communication.bluetooth.android.observers.RegisterAbilityBroadcastReceiver;

class BondStateBroadcastReceiver extends RegisterAbilityBroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(BondStateBroadcastReceiver.class);
	/**
	 * Set directly by BondingController.createReceiverInstance. While it is null, onReceive drops
	 * every broadcast.
	 */
	BondingObserver observer;

	@Override
	protected IntentFilter getIntentFilter() {
		return new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (observer == null) {
			return;
		}
		// A missing extra yields BluetoothDevice.ERROR, which matches no case below, so nothing is
		// forwarded; any other unlisted state value is ignored the same way.
		int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		switch (bondState) {
			case BluetoothDevice.BOND_BONDED:
				logger.debug("onBonded");
				observer.notifyStateChanged(BondingState.STATE_BONDED, device);
				break;

			case BluetoothDevice.BOND_BONDING:
				logger.debug("onBonding");
				observer.notifyStateChanged(BondingState.STATE_BONDING, device);
				break;

			case BluetoothDevice.BOND_NONE:
				logger.debug("onNotBonded");
				observer.notifyStateChanged(BondingState.STATE_NOT_BONDED, device);
				break;
		}
	}
}
