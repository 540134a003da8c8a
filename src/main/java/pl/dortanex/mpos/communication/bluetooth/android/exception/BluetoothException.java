package pl.dortanex.mpos.communication.bluetooth.android.exception;

/**
 * Bluetooth could not do what was asked (turn on, start discovery).
 */
public class BluetoothException extends Exception {

    public BluetoothException(String message) {
        super(message);
    }

    public BluetoothException(String message, Throwable cause) {
        super(message, cause);
    }
}
