/*
 * Listens for adapter state-change broadcasts and maps each new state to one callback on its
 * single observer. ERROR, STATE_OFF and STATE_ON are forwarded; the two transitional states are
 * ignored. The controller sets the observer field right after construction; broadcasts received
 * while it is null are dropped.
 */
package pl.dortanex.mpos.communication.bluetooth.android.state;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.communication.bluetooth.android.observers.RegisterAbilityBroadcastReceiver;

class BluetoothStateReceiver extends RegisterAbilityBroadcastReceiver {
    private static final Logger log = LoggerFactory.getLogger(BluetoothStateReceiver.class);

    BluetoothStateObserver observer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (observer == null) {
            return;
        }

        // A broadcast without the state extra defaults to ERROR, so it is reported to the observer
        // as an error.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

        switch (state) {
            case BluetoothAdapter.ERROR:
                log.debug("State error");
                observer.onBluetoothError();
                break;
            case BluetoothAdapter.STATE_OFF:
                log.debug("State off");
                observer.onBluetoothTurnedOff();
                break;
            case BluetoothAdapter.STATE_ON:
                log.debug("state on");
                observer.onBluetoothTurnedOn();
                break;
            // Transitional states produce no callback, so observers learn only the final on or off
            // state.
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
        }
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // Only ACTION_STATE_CHANGED broadcasts match, so the receiver sees adapter state changes
        // and nothing else.
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
}
