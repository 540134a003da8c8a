/*
 * Gives every BluetoothStateObserver callback an empty body, so a subclass overrides only the
 * events it handles. The class is abstract, so it must be subclassed even though no method is left
 * to implement.
 */
package pl.dortanex.mpos.communication.bluetooth.android.state;

public abstract class DefaultBluetoothStateObserver implements BluetoothStateObserver {
    @Override
    public void onBluetoothTurnedOn() {

    }

    @Override
    public void onBluetoothTurnedOff() {

    }

    @Override
    public void onBluetoothError() {

    }

    @Override public void onBluetoothTurningOnRequested() {}
    @Override public void onBluetoothTurningOnError() {}
}
