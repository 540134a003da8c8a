package pl.dortanex.mpos.communication.bluetooth.android.exception;

/**
 * Bluetooth is off but the operation needs it.
 */
public class BluetoothRequiredException extends RuntimeException {

    public BluetoothRequiredException() {
        super("Bluetooth is turned off");
    }
}
