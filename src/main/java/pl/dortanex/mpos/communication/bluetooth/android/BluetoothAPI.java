/*
 * Wires the Bluetooth helpers over the system adapter in a fixed order. The state manager is built
 * first because discovery and the connection provider both depend on it. The bonding manager comes
 * next, then the connection provider, which needs both. Each getter returns the instance built in
 * the constructor.
 */
package pl.dortanex.mpos.communication.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import pl.dortanex.mpos.communication.bluetooth.android.bonding.BondingManager;
import pl.dortanex.mpos.communication.bluetooth.android.bonding.BondingManagerImpl;
import pl.dortanex.mpos.communication.bluetooth.android.discovery.BluetoothDiscoveryManager;
import pl.dortanex.mpos.communication.bluetooth.android.discovery.BluetoothDiscoveryManagerImpl;
import pl.dortanex.mpos.communication.bluetooth.android.state.BluetoothStateManager;
import pl.dortanex.mpos.communication.bluetooth.android.state.BluetoothStateManagerImpl;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnectionProvider;

/**
 * The Bluetooth layer over the device's adapter: its state, discovery, bonding, and the reader
 * connections.
 */
public class BluetoothAPI {

    private final BluetoothStateManager bluetoothStateManager;
    private final BluetoothDiscoveryManager bluetoothDiscoveryManager;
    private final BondingManager bondingManager;
    private final DeviceConnectionProvider connectionProvider;

    public BluetoothAPI(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Built first so the discovery manager and the connection provider share this one state
        // manager.
        bluetoothStateManager = new BluetoothStateManagerImpl(context, adapter);
        bluetoothDiscoveryManager = new BluetoothDiscoveryManagerImpl(context, bluetoothStateManager);
        // Depends only on the context, not on the adapter or the state manager.
        bondingManager = new BondingManagerImpl(context);
        // Built last because it needs both the bonding and the state manager.
        connectionProvider = new BluetoothConnectionProvider(bondingManager, bluetoothStateManager);
    }

    public BluetoothStateManager getBluetoothStateManager() {
        return bluetoothStateManager;
    }

    public BluetoothDiscoveryManager getBluetoothDiscoveryManager() {
        return bluetoothDiscoveryManager;
    }

    public BondingManager getBondingManager() {
        return bondingManager;
    }

    public DeviceConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }
}
