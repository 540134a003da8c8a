package com.obletor.app.courier.kuriersystem.payment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.obletor.app.courier.kuriersystem.R;

/**
 * Settings of the payment screen, stored in the default shared preferences that PaymentActivity
 * reads.
 */
public class PaymentSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.payment_preferences, rootKey);
    }
}
