/*
 * Starts and cancels Bluetooth discovery and routes the devices it finds to a caller's observer.
 * startDiscovery checks the location permissions and the adapter state, then wraps the caller's
 * observer twice. A FilteringDiscoveryObserver converts and filters each BluetoothDevice. A
 * SelfRemovingDiscoveryObserver, registered on the DiscoveryController, unregisters itself when
 * the finished event reaches it. The adapter is fetched from the BluetoothStateManager on every
 * call.
 */
package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothException;
import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableController;
import pl.dortanex.mpos.communication.bluetooth.android.state.BluetoothStateManager;
import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

public class BluetoothDiscoveryManagerImpl implements BluetoothDiscoveryManager {

    /**
     * A DiscoveryController built from the same context; each successful startDiscovery leaves one
     * wrapper observer registered here until discovery finishes.
     */
    private ObservableController<DiscoveryProgressObserver<BluetoothDevice>> observerController;
    private BluetoothStateManager bluetoothStateManager;
    private Context context;

    public BluetoothDiscoveryManagerImpl(Context context, BluetoothStateManager bluetoothStateManager) {
        this.observerController = new DiscoveryController(context);
        this.bluetoothStateManager = bluetoothStateManager;
        this.context = context;
    }

    /**
     * Protected and not final, so a subclass can override it to supply a different adapter to
     * every method below.
     */
    protected BluetoothAdapter getBluetoothAdapter() {
        return bluetoothStateManager.getBluetoothAdapter();
    }

    /**
     * The order matters: the checks run first, then the wrapper is registered before the adapter
     * starts, so it is already listening when the started broadcast is delivered. Being
     * synchronized stops two callers from both passing the isDiscovering check and both
     * registering.
     */
    @Override
    public synchronized void startDiscovery(DeviceFilter deviceFilter, DiscoveryProgressObserver<PairedDevice> observer) throws IllegalStateException, BluetoothException, SecurityException {
        assertLocationPermissionGranted(context);
        bluetoothStateManager.assertBluetoothIsEnabled();
        // This also rejects a discovery that is already running but was started outside this
        // class.
        if (getBluetoothAdapter().isDiscovering()) {
            throw new IllegalStateException("Discovery process already in progress");
        }
        DiscoveryProgressObserver<BluetoothDevice> filteringDiscoveryObserver = new FilteringDiscoveryObserver(observer, deviceFilter);
        SelfRemovingDiscoveryObserver discoveryObserver = new SelfRemovingDiscoveryObserver(filteringDiscoveryObserver, observerController);
        observerController.addStateObserver(discoveryObserver);
        // If the adapter refuses to start, the wrapper is removed again; otherwise it would stay
        // registered and receive the events of some later discovery.
        boolean isSuccess = getBluetoothAdapter().startDiscovery();
        if (!isSuccess) {
            observerController.removeStateObserver(discoveryObserver);
            throw new BluetoothException("Could not start discovery");
        }
    }

    /**
     * Cancels whatever discovery the adapter is running. Registered wrappers are removed only when
     * the finished broadcast reaches them.
     */
    @Override
    public void cancelDiscovery() {
        getBluetoothAdapter().cancelDiscovery();
    }

    /**
     * From API 23 (M) coarse location must be granted, and from API 29 (Q) fine location as well,
     * so on Q and later both are checked. Older versions skip both checks. The first missing
     * permission found raises a SecurityException that names it.
     */
    private static void assertLocationPermissionGranted(Context context) throws SecurityException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheckCoarse != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Need permission: " + Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int permissionCheckFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheckFine != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Need permission: " + Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }
}
