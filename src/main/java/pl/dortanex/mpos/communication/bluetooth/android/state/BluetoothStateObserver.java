/*
 * Callbacks for the adapter turning on or off, for errors, and for turn-on requests.
 */
package pl.dortanex.mpos.communication.bluetooth.android.state;

/**
 * Changes of the Bluetooth adapter's state.
 */
public interface BluetoothStateObserver {

    void onBluetoothTurnedOn();

    void onBluetoothTurnedOff();

    void onBluetoothError();

    void onBluetoothTurningOnRequested();

    void onBluetoothTurningOnError();
}
