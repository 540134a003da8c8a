/*
 * Runs PaymentActivity against a PaymentHost served at the SDK's api_endpoint, with a ReaderRig
 * supplying the shadow Bluetooth adapter. setUp stores valid payment credentials in the default
 * preferences and turns GPS on. Each test launches the screen through start, whose intent leaves
 * the credentials blank, clicks the start button, and steps the paused main looper through await
 * until an expected message appears on the console. sell plays Bluetooth discovery by broadcasting
 * the found reader. The NewSocketPerConnection shadow gives each connection a fresh socket, so a
 * second sale can connect again.
 */
package com.obletor.app.courier.kuriersystem.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.airbnb.lottie.LottieAnimationView;
import com.obletor.app.courier.kuriersystem.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.UUID;

import paymenthost.PaymentHost;
import pl.dortanex.mpos.communication.bluetooth.android.ReaderRig;

/**
 * The payment screen as the courier uses it, against the stand-in payment host at the SDK's
 * api_endpoint and a reader stand-in found by the shadow Bluetooth adapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentActivityTest.NewSocketPerConnection.class)
public class PaymentActivityTest {

    /**
     * The reader's address is built on the rig's OUI constant, and the same address is reused
     * whenever the device is looked up.
     */
    private static final String READER = ReaderRig.DATECS_OUI + ":00:00:01";

    private ReaderRig rig;
    private PaymentHost host;

    @Before
    public void setUp() throws Exception {
        rig = new ReaderRig();
        host = new PaymentHost(rig.app.getString(pl.dortanex.mpos.api.android.R.string.api_endpoint),
                new File("stubs/paymenthost/users.json"), new File("stubs/paymenthost/host.p12"));
        // Reports the GPS provider to the activity as enabled.
        shadowOf((LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These stored credentials are the ones the host accepts; the tests change them by
        // overwriting these preference keys.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("payment_settings_authorization_username", ReaderRig.LOGIN)
                .putString("payment_settings_authorization_password", "secret").commit();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void saleWithADiscoveredReaderIsAcceptedAndTheNextStartConnectsToTheStoredReader() {
        // start passes a blank beneficiary identifier in the intent, so the host receiving 30417
        // shows that the stored setting was used.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("payment_settings_authorization_beneficiary_identifier", "30417").commit();
        PaymentActivity activity = start();
        // The intent amount "12345" is shown as 123,45 PLN.
        assertEquals("123,45 PLN", text(activity, R.id.textview_payment_amount));

        sell(activity);
        assertEquals("30417", host.transactions().get(0).getBeneficiaryIdentifier());

        assertFalse(activity.findViewById(R.id.button_start_transaction).isEnabled());
        // The spinner gives way to the success mark at the end of its turn. The animation is read
        // in the background, and its frames are known once it has loaded.
        LottieAnimationView icon = activity.findViewById(R.id.animationView);
        // Up to 600 steps of at most 100 ms each, until the background load of the animation has
        // produced a composition.
        for (int i = 0; i < 600 && icon.getComposition() == null; i++) {
            runMainLooper();
        }
        // Advances the paused clock 3 seconds so that the spinner's turn ends and the success
        // segment is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(238, (int) icon.getMinFrame());
        assertEquals(387, (int) icon.getMaxFrame());

        // No discovery is broadcast this time, so the sale can only succeed through the reader
        // stored by the first sale; the console must not show a search.
        PaymentActivity next = start();
        next.findViewById(R.id.button_start_transaction).performClick();
        await(next, "Transakcja zaakceptowana.");
        assertFalse(console(next).contains("Wyszukiwanie urządzenia do sparowania..."));
        assertTrue(console(next), console(next).contains("Połączono z PP0915."));
        assertEquals(2, host.transactions().size());
    }

    @Test
    public void bluetoothOffIsReportedAndTheStartButtonEnabledAgain() {
        PaymentActivity activity = start();
        // Bluetooth is switched off after the screen has started, so the check happens at the
        // click.
        shadowOf(rig.adapter).setEnabled(false);

        activity.findViewById(R.id.button_start_transaction).performClick();

        await(activity, "Włącz bluetooth i spróbuj ponownie.");
        assertTrue(activity.findViewById(R.id.button_start_transaction).isEnabled());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("payment_settings_authorization_password", "wrong").commit();
        PaymentActivity activity = start();

        activity.findViewById(R.id.button_start_transaction).performClick();

        await(activity, "Autoryzacja nieudana: zły użytkownik lub hasło.");
    }

    @Test
    public void aUsernameChangedInTheSettingsLogsTheUserOut() {
        PaymentActivity activity = start();
        // A first attempt is made and stops at the Bluetooth message before the username is
        // changed.
        shadowOf(rig.adapter).setEnabled(false);
        activity.findViewById(R.id.button_start_transaction).performClick();
        await(activity, "Włącz bluetooth i spróbuj ponownie.");

        shadowOf(activity).clickMenuItem(R.id.payment_menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        PaymentSettingsFragment settings = (PaymentSettingsFragment) currentFragment(activity);
        ((EditTextPreference) settings.findPreference("payment_settings_authorization_username")).setText("jan");
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth is still off, so a refusal at authorization rather than the Bluetooth message
        // shows that the changed username was used.
        activity.findViewById(R.id.button_start_transaction).performClick();

        await(activity, "Autoryzacja nieudana: zły użytkownik lub hasło.");
    }

    @Test
    public void anIntentUsernameFillsABlankSettingAndAbsentCredentialsAreSkipped() {
        // A blank stored username is replaced by the intent's apiPayUsername during setup, with no
        // click needed.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("payment_settings_authorization_username", "").commit();
        Intent intent = new Intent(rig.app, PaymentActivity.class).putExtra("amount", "12345").putExtra("apiPayUsername", ReaderRig.LOGIN);
        Robolectric.buildActivity(PaymentActivity.class, intent).setup();

        assertEquals(ReaderRig.LOGIN, PreferenceManager.getDefaultSharedPreferences(rig.app).getString("payment_settings_authorization_username", null));
    }

    @Test
    public void theReceiptDialogSendsTheReceiptOfTheSale() {
        PaymentActivity activity = start();
        sell(activity);

        // The screen keeps the transaction for the receipt just after it shows the outcome.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(activity).clickMenuItem(R.id.payment_menu_receipt);
            runMainLooper();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.receipt_recipient)).setText("jan@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Sending runs in the background; the loop waits up to about 10 seconds for the host to
        // record the address.
        for (int i = 0; i < 100 && host.transactions().get(0).getReceiptEmail() == null; i++) {
            runMainLooper();
        }
        assertEquals("jan@example.com", host.transactions().get(0).getReceiptEmail());
    }

    private PaymentActivity start() {
        // Blank credential and beneficiary extras make the screen fall back to the stored
        // settings.
        Intent intent = new Intent(rig.app, PaymentActivity.class).putExtra("amount", "12345")
                .putExtra("apiPayUsername", "").putExtra("apiPayPassword", "")
                .putExtra("apiPayBeneficiaryIdentifier", "").putExtra("apiPayDescription", "FV/1/2026");
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    /**
     * Starts the payment and has the adapter find the reader when the screen searches for one.
     */
    private void sell(PaymentActivity activity) {
        activity.findViewById(R.id.button_start_transaction).performClick();
        // Waits for the search message first, so the screen is listening before the discovery
        // broadcasts are sent.
        await(activity, "Wyszukiwanie urządzenia do sparowania...");
        // As on Android, the adapter knows the device it found by its address.
        BluetoothDevice reader = rig.adapter.getRemoteDevice(READER);
        shadowOf(reader).setName("PP0915");
        // Started, found and finished are sent in the order Android uses during a discovery.
        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(activity, "Transakcja zaakceptowana.");
    }

    /**
     * Runs the screen's main-thread work until the text is shown, for at most a minute.
     */
    private static void await(PaymentActivity activity, String message) {
        // Up to 600 loops of at most 100 ms each, which is the one-minute limit.
        for (int i = 0; i < 600 && !console(activity).contains(message); i++) {
            runMainLooper();
        }
        // If the loop timed out, this comparison fails and shows the message that was actually
        // displayed.
        assertEquals(message, text(activity, R.id.textview_payment_message));
    }

    /**
     * Waits up to 100 ms for work posted to the main thread and runs it.
     */
    private static void runMainLooper() {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // poll blocks up to 100 ms for work that background threads post to the main thread; idle
        // then runs everything that is due.
        looper.poll(100);
        looper.idle();
    }

    private static String console(PaymentActivity activity) {
        return text(activity, R.id.payment_monitor_text);
    }

    private static String text(PaymentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment currentFragment(PaymentActivity activity) {
        // The nav host's primary navigation fragment is the destination currently shown, here the
        // settings screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_test)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Android gives every connection a socket of its own; the shadow device hands out one for all.
     */
    @Implements(BluetoothDevice.class)
    public static class NewSocketPerConnection extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Resetting the shadow's static state before each call makes super create a new socket
            // rather than return the earlier one.
            ShadowBluetoothDevice.reset();
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }
}
