/*
 * A bonding manager whose observer handling comes from ObservableManager, driven by a
 * BondingController on the context.
 */
package pl.dortanex.mpos.communication.bluetooth.android.bonding;

import android.content.Context;

import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableManager;

public class BondingManagerImpl extends ObservableManager<BondingObserver> implements BondingManager {

    public BondingManagerImpl(Context context) {
        super(new BondingController(context));
    }
}
