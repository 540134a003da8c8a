package pl.dortanex.mpos.communication.bluetooth.android.bonding;

import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableControllerInterface;

/**
 * Tells its observers of bond state changes.
 */
public interface BondingManager extends ObservableControllerInterface<BondingObserver> {
}
