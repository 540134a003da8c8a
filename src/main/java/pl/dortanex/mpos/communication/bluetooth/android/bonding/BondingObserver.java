package pl.dortanex.mpos.communication.bluetooth.android.bonding;

import android.bluetooth.BluetoothDevice;

/**
 * Changes of a device's bond (pairing) state.
 */
public interface BondingObserver {

    void notifyStateChanged(BondingState state, BluetoothDevice device);
}
