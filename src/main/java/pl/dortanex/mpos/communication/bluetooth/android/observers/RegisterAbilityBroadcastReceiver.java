package pl.dortanex.mpos.communication.bluetooth.android.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers itself for its own intent filter, at most once at a time.
 */
public abstract class RegisterAbilityBroadcastReceiver extends BroadcastReceiver {

    private boolean registered;

    protected abstract IntentFilter getIntentFilter();

    public synchronized void registerSelf(Context context) {
        if (!registered) {
            context.registerReceiver(this, getIntentFilter());
            registered = true;
        }
    }

    public synchronized void unregisterSelf(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
