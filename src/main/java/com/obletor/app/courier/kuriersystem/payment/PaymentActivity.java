/*
 * Runs a card-present sale on a Bluetooth payment terminal for an amount passed in the launching
 * intent, and shows progress through a shared PaymentFragment.PaymentViewModel. prepareTransaction
 * logs in when needed, and connectOrPairWithDevice checks Bluetooth, the device-name pattern and
 * permissions. It then either races connections to stored terminals with retries, or runs a
 * discovery whose callbacks pair the first matching device and connect to it. Once connected,
 * startTransaction hands the sale to the SDK, and mPaymentMonitor reports its progress and result.
 * Settings live in the default shared preferences and are reloaded on every change. The completed
 * transaction is kept so a receipt can be sent for it.
 */
package com.obletor.app.courier.kuriersystem.payment;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.obletor.app.courier.kuriersystem.R;
import com.obletor.app.courier.kuriersystem.payment.callback.DevicePaymentUI;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.mpos.api.android.MposApiFactory;
import pl.dortanex.mpos.communication.bluetooth.android.discovery.DiscoveryProgressCallbacks;
import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothRequiredException;
import pl.dortanex.mpos.communication.bluetooth.android.state.BluetoothStateObserver;
import pl.dortanex.mpos.mobile.payment.api.ConnectedDevice;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.mobile.payment.api.ParametrizationError;
import pl.dortanex.mpos.mobile.payment.interfaces.ConfirmationHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.ManualEntryHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentEvent;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentMonitor;
import pl.dortanex.mpos.mobile.payment.interfaces.SignatureConfirmationHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.TransactionParameters;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.UserLoginError;
import pl.dortanex.mpos.model.UserLoginInfo;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.TransactionType;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements SendReceiptDialog.SendReceipt so the receipt dialog can call send, and listens to the
 * default shared preferences so setting changes apply while the screen is open.
 */
public class PaymentActivity extends AppCompatActivity implements
        SendReceiptDialog.SendReceipt, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = PaymentActivity.class.getSimpleName();
    /**
     * Keys into the default shared preferences; the two without private are visible to the rest of
     * the package.
     */
    private final static String SETTINGS_DEVICE_NAME = "payment_settings_device_name";
    private final static String SETTINGS_AUTH_USERNAME = "payment_settings_authorization_username";
    final static String SETTINGS_AUTH_PASSWORD = "payment_settings_authorization_password";
    private final static String SETTINGS_AUTH_BENEFICIARY_ID = "payment_settings_authorization_beneficiary_identifier";
    final static String SETTINGS_MAX_ATTEMPTS_COUNT = "payment_settings_max_attempts_count";
    private final static String SETTINGS_GENERAL_SHOW_CONSOLE = "payment_settings_general_show_console";
    private final static String SETTINGS_GENERAL_AUTO_START_TRANSACTION = "payment_settings_general_auto_start_transaction";
    /**
     * Runtime permissions requested in onCreate below API 31 (S).
     */
    private final static String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };
    /**
     * The same list plus BLUETOOTH_CONNECT and BLUETOOTH_SCAN, requested from API 31 on;
     * connectOrPairWithDevice checks those two again before any Bluetooth work.
     */
    private final static String[] PERMISSIONS_API_31 = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };
    private static final String APIPAY_BRAND = "Apipay";
    /**
     * Working settings; these defaults are replaced by setupFromSharedPreference during onCreate
     * and after every preference change.
     */
    private String username = "";
    private String password = "";
    private String beneficiaryId = "";
    private String deviceName = "";
    private int maxAttemptsCount = 3;
    /**
     * Taken only from the intent, so it is null when the extra is absent, and it goes to the
     * transaction unchanged.
     */
    private String description = "";
    /**
     * Amount as an integer in hundredths, parsed from the amount extra; provideFormattedKwota
     * divides it by 100 for display and startTransaction passes it unchanged.
     */
    private int kwotaWGroszach = 0;
    /**
     * Forces the discovery-and-pairing path instead of stored devices; set after every connection
     * attempt has failed and cleared when a discovery run ends having found a matching device.
     */
    private boolean shouldPairWithDevice = false;
    /**
     * Reset when discovery starts and set by the first matching device seen, so later matches in
     * the same run are ignored; stopDiscovery reads it to decide between failure and success.
     */
    private boolean deviceFound = false;
    /**
     * Read from preferences but consulted only once, at the end of onCreate.
     */
    private boolean autoStartTransaction = false;

    private MposApiFactory mposApiFactory;
    private DiscoveryProgressCallbacks progressCallbacks;
    private DevicePaymentUI devicePaymentUI;
    private PaymentFragment.PaymentViewModel paymentViewModel;
    /**
     * Last completed transaction, whatever its status; until transactionCompleted sets it, the
     * receipt menu item and send do nothing.
     */
    private MPOSTransaction mposTransaction;

    private NavController navController;

    /**
     * Clearing the flag here makes each discovery run judge its own result instead of inheriting a
     * previous match.
     */
    private final EventCallback<Void> startDiscovery = ignored -> {
        Log.i(TAG, "discovery started");
        deviceFound = false;
    };

    /**
     * Without a match the run counts as failed and the start button is re-enabled; with a match,
     * clearing shouldPairWithDevice lets later transactions try stored devices first again.
     */
    private final EventCallback<Void> stopDiscovery = ignored -> {
        Log.i(TAG, "discovery ended");
        if (!deviceFound) {
            showText("Nie znaleziono urządzeń {0} do sparowania.", deviceName);
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
        } else {
            shouldPairWithDevice = false;
        }
    };

    /**
     * Called per device discovered; the first one whose name matches the configured pattern is
     * paired and then connected, which continues into the payment.
     */
    private final EventCallback<PairedDevice> pairedDeviceEventCallback = new EventCallback<PairedDevice>() {
        @Override
        public void triggerEvent(PairedDevice pairedDevice) {
            Log.i(TAG, String.format("Device found %s", pairedDevice.getName()));

            if (!deviceFound) {
                // The null check comes first because isDeviceNameCorrect calls matches on the name
                // itself and would throw on null.
                if (pairedDevice.getName() != null && isDeviceNameCorrect(pairedDevice.getName())) {
                    deviceFound = true;
                    showText("Znaleziono urządzenie {0}.", pairedDevice.getName());
                    // Discovery is stopped before pairing begins, and pairing results are observed
                    // on the main thread.
                    mposApiFactory.getBluetoothAPI().getBluetoothDiscoveryManager().cancelDiscovery();
                    mposApiFactory.getMposApi()
                            .pairDevice(
                                    pairedDevice,
                                    mposApiFactory.getConnectionProvider()
                            )
                            .doOnSubscribe(() -> showText("Parowanie z urządzeniem {0}...", pairedDevice.getName()))
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    storedDevice -> {
                                        Log.i(TAG, String.format("Device paired %s", storedDevice.getName()));
                                        showText("Urządzenie {0} sparowane.", storedDevice.getName());
                                        disableStartTransactionButton();
                                        // Goes through the one-element overload, so the newly
                                        // paired device gets the same retry rule as stored
                                        // devices.
                                        connectWithDeviceAndStartPayment(storedDevice);
                                    },
                                    throwable -> {
                                        // SDK parametrization errors carry a POS response code
                                        // that is translated; other errors show their message, or
                                        // a bare failure text when that is null.
                                        if (throwable instanceof ParametrizationError) {
                                            ParametrizationError parametrizationError = (ParametrizationError) throwable;
                                            String errorMessage = translatePOSResponseCode(parametrizationError.getPosResponseCode());
                                            showText("Urządzenie {0} niesparowane: {1}.", pairedDevice.getName(), errorMessage);
                                        } else if (throwable.getMessage() != null) {
                                            showText("Urządzenie {0} niesparowane: {1}.", pairedDevice.getName(), throwable.getMessage());
                                        } else {
                                            showText("Urządzenie {0} niesparowane.", pairedDevice.getName());
                                        }
                                        enableStartTransactionButton();
                                        updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
                                    }
                            );
                }
            }
        }
    };

    /**
     * Added in onResume and removed in onPause; each handler here does nothing.
     */
    private final BluetoothStateObserver bluetoothStateObserver = new BluetoothStateObserver() {
        @Override
        public void onBluetoothTurnedOn() {}

        @Override
        public void onBluetoothTurnedOff() {}

        @Override
        public void onBluetoothError() {}

        @Override
        public void onBluetoothTurningOnRequested() {}

        @Override
        public void onBluetoothTurningOnError() {}
    };

    /**
     * Passed to the SDK in startTransaction's TransactionParameters; the SDK calls it through the
     * transaction's lifetime.
     */
    private final PaymentMonitor<MPOSTransaction> mPaymentMonitor = new PaymentMonitor<MPOSTransaction>() {

        @Override
        public void transactionStarted(PaymentHandler paymentHandler) {
            Log.i(TAG, "transactionStarted");
            showText("Transakcja rozpoczęta.");
            disableStartTransactionButton();
        }

        @Override
        public void confirmationRequested(MPOSTransaction mposTransaction, ConfirmationHandler confirmationHandler, boolean amountChanged) {
            // Note: You should validate transaction confirmation using information obtained from your
            //       payment host server before approving the transaction.

            // Confirm transaction
            confirmationHandler.confirmTransaction();
        }

        @Override
        public void signatureRequested(MPOSTransaction mposTransaction, SignatureConfirmationHandler signatureConfirmationHandler) {
            // Note: You should validate digital signature obtained from the payment host server
            //       before approving the transaction.

            // Confirm the signature
            signatureConfirmationHandler.confirmSignature();
        }

        @Override
        public void transactionCompleted(MPOSTransaction mposTransaction) {
            Log.i(TAG, "transactionCompleted: " + mposTransaction.getUserVisibleStatus());

            String userTransactionStatus = mposTransaction.getUserTransactionStatus(
                    mposApiFactory.getMPOSTransactionResourceProvider());
            // The status text is lowercased because it is placed in the middle of a sentence;
            // Locale.ROOT keeps the case mapping independent of the device language.
            String statusTranslation = userTransactionStatus.toLowerCase(Locale.ROOT);

            // Only declined and aborted transactions append a reason. translateDeclineAbortReason
            // switches on it, so a null reason would throw NullPointerException there.
            if (PaymentUserStatus.DECLINED.equals(mposTransaction.getUserVisibleStatus()) ||
                    PaymentUserStatus.ABORTED.equals(mposTransaction.getUserVisibleStatus())) {
                String declineAbortReason = translateDeclineAbortReason(mposTransaction.getDeclineAbortReason());
                showText("Transakcja {0}: {1}.", statusTranslation, declineAbortReason);
            } else {
                showText("Transakcja {0}.", statusTranslation);
            }

            PaymentUserStatus userVisibleStatus = mposTransaction.getUserVisibleStatus();
            // An accepted sale keeps the start button disabled and shows success; any other status
            // re-enables it so the user can retry.
            if (userVisibleStatus.equals(PaymentUserStatus.ACCEPTED)) {
                disableStartTransactionButton();
                updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.SUCCESS);
            } else {
                enableStartTransactionButton();
                updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
            }

            // Kept for send and the receipt menu item, which both require a completed transaction.
            PaymentActivity.this.mposTransaction = mposTransaction;
        }

        @Override
        public void manualInfoRequested(MPOSTransaction mposTransaction, ManualEntryHandler manualEntryHandler) {
            // Note: You should consult the payment host server before entering and returning the
            //       information obtained from the POS system.

            // As an example, supply 'internet order' and CVV2 absence reason - 'not eligible'
            manualEntryHandler.updateManualInfo(ManualEntryMode.INTERNET_ORDER, Cvv2AbsenceReason.NOT_ELIGIBLE);
        }

        @Override
        public void transactionProgress(MPOSTransaction mposTransaction, PaymentEvent paymentEvent) {
            Log.i(TAG, "transactionProgress: " + paymentEvent);
            // Maps SDK progress events to user messages; processing and host communication share
            // one message that is not repeated when it is already the last one shown.
            switch (paymentEvent) {
                case EMV_INIT:
                    showText("Inicjalizowanie urządzenia...");
                    break;
                case EMV_INSERT_CARD:
                    showText("Użyj karty...");
                    break;
                case EMV_PROCESSING:
                case HOST_COMMUNICATION:
                    showTextIfNotSameAsLast("Przetwarzanie płatności...");
                    break;
                case EMV_ERROR:
                    showText("Błąd urządzenia.");
                    break;
                case EMV_USE_EMV_READER:
                    showText("Włóż kartę do terminalu.");
                    break;
                case EMV_ENTER_PIN:
                    showText("Podaj kod PIN...");
                    break;
                case EMV_CONTACTLESS_CARD_CANNOT_BE_USED:
                    showText("Płatność nie może być zrealizowana zbliżeniowo.");
                    break;
                case CONSUMER_DEVICE_PRESENTED:
                    showText("Ponów próbę płatności.");
                    break;
                default:
                    // Unlisted events still surface, with the event itself in the message.
                    showText("Nieznany status płatności: {0}", paymentEvent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built first because every later step reaches the SDK through this factory;
        // turnOnBluetooth is requested at once so Bluetooth is more likely to be on when a
        // transaction starts.
        mposApiFactory = new MposApiFactory(getApplicationContext(),
                APIPAY_BRAND,
                "Datecs external",
                "1.0");
        mposApiFactory.getBluetoothAPI().getBluetoothStateManager().turnOnBluetooth();

        // The three callbacks must exist before any discovery starts, as
        // pairWithDeviceAndStartPayment passes this object to startDiscovery.
        progressCallbacks = new DiscoveryProgressCallbacks(
                startDiscovery,
                stopDiscovery,
                pairedDeviceEventCallback
        );
        devicePaymentUI = new DevicePaymentUI();

        // Obtained before setupFromSharedPreference, which writes the console flag into it.
        paymentViewModel = new ViewModelProvider(this).get(PaymentFragment.PaymentViewModel.class);

        setContentView(R.layout.activity_payment);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_test);
        // Shows the settings menu item only on the payment destination; the item is null before
        // the menu is inflated, hence the check.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            MenuItem item = toolbar.getMenu().findItem(R.id.payment_menu_settings);
            if (item != null) {
                item.setVisible(destination.getId() == R.id.payment_fragment);
            }
        });

        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder().build();
        // An empty builder has no top-level destinations, so the action bar shows an up button on
        // every destination; onSupportNavigateUp turns it into back.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        String amount = getIntent().getStringExtra("amount");
        // These locals shadow the fields and are only used to seed preferences; the fields are
        // filled by setupFromSharedPreference.
        String username = getIntent().getStringExtra("apiPayUsername");
        String password = getIntent().getStringExtra("apiPayPassword");
        // Overwritten two lines later by setupFromSharedPreference with the stored value, which is
        // this intent value only when the key was absent.
        beneficiaryId = getIntent().getStringExtra("apiPayBeneficiaryIdentifier");
        description = getIntent().getStringExtra("apiPayDescription");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before updateSharedPreferenceIfNeeded commits, so keys that commit adds or
        // changes are reported to onSharedPreferenceChanged as well.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        updateSharedPreferenceIfNeeded(username, password, beneficiaryId, sharedPreferences);
        // Seeding comes before reading so the first read already sees intent credentials written
        // into empty settings.
        setupFromSharedPreference(sharedPreferences);

        // The extra is required: a missing amount throws IllegalStateException and a non-numeric
        // one throws NumberFormatException, both ending onCreate. For example, "12345" becomes
        // 12345 and is displayed as 123,45 PLN.
        if (amount != null) {
            kwotaWGroszach = Integer.parseInt(amount);
            paymentViewModel.updateKwota(provideFormattedKwota());
        } else {
            throw new IllegalStateException("Brak kwoty");
        }

        // The permission result is not awaited here; connectOrPairWithDevice and
        // pairWithDeviceAndStartPayment check the permissions again before they need them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_API_31, 69);
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 69);
        }

        // Starting the transaction here can run before the permission dialog is answered, in which
        // case the permission checks in connectOrPairWithDevice stop it with a message.
        if (autoStartTransaction) {
            prepareTransaction();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removal in onPause so the observer is attached only while the activity is in
        // the foreground.
        mposApiFactory
                .getBluetoothAPI()
                .getBluetoothStateManager()
                .addStateObserver(bluetoothStateObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mposApiFactory
                .getBluetoothAPI()
                .getBluetoothStateManager()
                .removeStateObserver(bluetoothStateObserver);
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate; otherwise the shared preferences would keep
        // calling this destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The new credentials are compared with the fields before they are reloaded below, so the
        // old values are still available for the comparison.
        String newUsername = sharedPreferences.getString(SETTINGS_AUTH_USERNAME, "");
        String newPassword = sharedPreferences.getString(SETTINGS_AUTH_PASSWORD, "");

        if (!username.equals(newUsername) || !password.equals(newPassword)) {
            // Logging out makes the next prepareTransaction see no session and log in again with
            // the new credentials.
            mposApiFactory.getMposApi().logoutUser();
        }

        // Any key change reloads all settings, not just the one that changed.
        setupFromSharedPreference(sharedPreferences);
    }

    @Override
    public void send(String recipient) {
        // Nothing is sent until a transaction has completed.
        if (mposTransaction == null) {
            return;
        }

        // Uses the transaction's local id and the SDK's email receipt strategy; the result is
        // subscribed without a scheduler and errors are only logged.
        mposApiFactory.getMposApi().sendReceipt(
                mposTransaction.getLocalId(),
                mposApiFactory.getMposApi().getEmailReceiptStrategy(),
                recipient
        ).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, String.format("error%s", e));
            }

            @Override
            public void onNext(Void unused) {
                Log.i(TAG, "SMS sent");
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like the back button, so it leaves settings or closes the activity.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.payment_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.payment_menu_settings) {
            // Opens settings; the destination listener then hides this item there.
            navController.navigate(R.id.action_FirstFragment_to_SecondFragment);
            return true;
        }
        // Without a completed transaction the receipt item falls through to the default handling.
        if (id == R.id.payment_menu_receipt && mposTransaction != null) {
            new SendReceiptDialog().show(getSupportFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entry point for a payment attempt. The button is disabled and the icon set to loading first,
     * and every failure branch below re-enables the button and sets the error icon.
     */
    void prepareTransaction() {
        disableStartTransactionButton();
        updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.LOADING);
        // Logs in only when the SDK has no session; afterwards both paths continue in
        // connectOrPairWithDevice.
        if (!mposApiFactory.getMposApi().isUserLoggedIn()) {
            showText("Autoryzacja...");
            mposApiFactory.getMposApi().loginUser(username, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (UserLoginInfo userLoginInfo) -> {
                                Log.i(TAG, "User logged in");
                                showText("Autoryzacja poprawna.");
                                disableStartTransactionButton();
                                connectOrPairWithDevice();
                            },
                            throwable -> {
                                Log.e(TAG, String.valueOf(throwable.getMessage()));

                                // Login errors carry a POS response code to translate; any other
                                // throwable is reported as a connection failure.
                                if (throwable instanceof UserLoginError) {
                                    UserLoginError userLoginError = (UserLoginError) throwable;
                                    String errorMessage = translatePOSResponseCode(userLoginError.getErrorCode());
                                    showText("Autoryzacja nieudana: {0}.", errorMessage);
                                } else {
                                    showText("Autoryzacja nieudana: błąd połączenia.");
                                }
                                enableStartTransactionButton();
                                updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
                            }
                    );
        } else {
            connectOrPairWithDevice();
        }
    }

    /**
     * Checks run in order: Bluetooth on, device pattern set, and on API 31+ scan and then connect
     * permissions. Each failure re-enables the button, sets the error icon and returns.
     */
    private void connectOrPairWithDevice() {
        if (!mposApiFactory.getBluetoothAPI().getBluetoothStateManager().isBluetoothEnabled()) {
            showText("Włącz bluetooth i spróbuj ponownie.");
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
            // Turning Bluetooth on is requested after reporting the failure, so the user retries
            // once it is on.
            mposApiFactory.getBluetoothAPI().getBluetoothStateManager().turnOnBluetooth();
            return;
        }
        // An empty pattern would only match an empty name, so it is rejected before any device
        // work.
        if (deviceName == null || deviceName.isEmpty()) {
            showText("Brak identyfikatora urządzenia.");
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED) {
            showText("Brak uprawnień do wyszukiwania urządzeń.");
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
            return;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED) {
            showText("Brak uprawnień do połączenia z urządzeniem.");
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
            return;
        }
        // Keeps stored devices whose name matches the pattern. For example, with "PP0%" a device
        // named PP0123 is kept and one named XPP0 is not.
        List<StoredDevice> storedDevices = provideStoredDevices().stream()
                .filter(device -> isDeviceNameCorrect(device.getName()))
                .collect(Collectors.toList());

        // Pairing is used when an earlier connection run exhausted its attempts or no stored
        // device matches; otherwise connecting starts at attempt 1.
        if (shouldPairWithDevice || storedDevices.isEmpty()) {
            pairWithDeviceAndStartPayment();
        } else {
            connectWithDeviceAndStartPayment(storedDevices, 1);
        }
    }

    /**
     * Builds the candidates with the default device first, followed by stored devices that are
     * non-null and not the same physical device as the default, so the default appears once.
     */
    private List<StoredDevice> provideStoredDevices() {
        List<StoredDevice> result = new LinkedList<>();
        StoredDevice storedDevice = mposApiFactory.getMposApi().getDefaultDevice();
        if (storedDevice != null) {
            result.add(storedDevice);
        }
        for (StoredDevice sd : mposApiFactory.getMposApi().getStoredDevices()) {
            if (sd != null && !sd.isSamePhysicalDevice(storedDevice)) {
                result.add(sd);
            }
        }
        return result;
    }

    /**
     * Turns the setting into a regex by replacing each % with .* and requires a whole-name match;
     * other characters keep their regex meaning.
     */
    private boolean isDeviceNameCorrect(String deviceName) {
        String deviceRegex = this.deviceName.replace("%", ".*");
        boolean result = deviceName.matches(deviceRegex);
        return result;
    }

    /**
     * Divides by 100 and formats with two decimals and a comma, for example 5 gives 0,05 PLN and
     * 12345 gives 123,45 PLN.
     */
    private String provideFormattedKwota() {
        double kwota = (double)this.kwotaWGroszach / 100;
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator(' ');
        DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);
        String result = decimalFormat.format(kwota) + " PLN";
        return result;
    }

    private void pairWithDeviceAndStartPayment() {
        showText("Wyszukiwanie urządzenia do sparowania...");

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean GPS_Enabled = locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
        );

        // Discovery is refused while the GPS provider is off.
        if (!GPS_Enabled) {
            showText("Brak włączonej lokalizacji.");
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
            return;
        }

        // Coarse location permission is checked here on every API level.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            showText("Brak uprawnień dostępu do lokalizacji.");
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
            return;
        }

        try {
            // Any running discovery is cancelled first so a new one starts with the SDK's device
            // filter and this activity's callbacks.
            mposApiFactory.getBluetoothAPI().getBluetoothDiscoveryManager().cancelDiscovery();
            mposApiFactory.getBluetoothAPI().getBluetoothDiscoveryManager().startDiscovery(mposApiFactory.getDeviceFilter(), progressCallbacks);
        } catch (BluetoothRequiredException e) {
            showText("Włącz bluetooth i spróbuj ponownie.");
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
        } catch (Exception e) {
            Log.e(TAG, "startDiscovery: ", e);
            showText("Błąd błąd wyszukiwania: {0}.", e.getMessage());
            enableStartTransactionButton();
            updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState.ERROR);
        }
    }

    /**
     * Wraps one device so the retrying overload can be reused after pairing.
     */
    private void connectWithDeviceAndStartPayment(StoredDevice storedDevice) {
        connectWithDeviceAndStartPayment(Collections.singleton(storedDevice), 1);
    }

    /**
     * Tries all given devices at once per attempt. attempt starts at 1 and rises by one per failed
     * round until it would exceed maxAttemptsCount.
     */
    private void connectWithDeviceAndStartPayment(Collection<StoredDevice> storedDevices, final int attempt) {
        if (attempt == 1) {
            showText("Łączenie z urządzeniem...");
        } else {
            showText("Łączenie z urządzeniem, próba {0}...", attempt);
        }

        // Builds one connection observable per device; they run once merged and subscribed below.
        List<Observable<ConnectedDevice>> connections = storedDevices.stream()
                .map(storedDevice -> mposApiFactory.getMposApi().connectToDevice(storedDevice, mposApiFactory.getConnectionProvider()))
                .collect(Collectors.toList());

        // mergeDelayError holds errors until every source has finished, and first takes the
        // earliest device that connects and unsubscribes from the rest. If none connects, first
        // fails and the error branch runs. The subscription has no observeOn, which is why the UI
        // helpers post to the UI thread.
        Observable.mergeDelayError(connections)
                .first()
                .subscribe(
                        (connectedDevice) -> {
                            showText("Połączono z {0}.", connectedDevice.getPairedDevice().getName());
                            startTransaction(connectedDevice);
                        },
                        (throwable) -> {
                            showText("Nie znaleziono urządzenia.");
                            final int nextAttempt = attempt + 1;
                            // With maxAttemptsCount 3, rounds 1, 2 and 3 run before falling back;
                            // a value of 1 or less falls back after the first round.
                            if (nextAttempt <= maxAttemptsCount) {
                                connectWithDeviceAndStartPayment(storedDevices, nextAttempt);
                            } else {
                                // Setting the flag before re-entering makes
                                // connectOrPairWithDevice rerun its checks and then take the
                                // discovery path.
                                shouldPairWithDevice = true;
                                connectOrPairWithDevice();
                            }
                        }
                );
    }

    private void startTransaction(ConnectedDevice connectedDevice) {
        Log.i(TAG, "startTransaction");
        showText("Rozpoczynanie transakcji...");
        disableStartTransactionButton();
        // Uses the first currency the terminal reports; an empty list throws
        // IndexOutOfBoundsException here.
        POSCurrency currency = connectedDevice.getPaymentParameters().getCurrencies().get(0);
        Log.i("posapi", beneficiaryId);
        Log.i("posapi", String.valueOf(description));
        // A card-present sale for the whole amount in hundredths. The device is disconnected after
        // the transaction, and progress and outcome arrive through mPaymentMonitor.
        TransactionParameters<MPOSTransaction> transactionParameters = TransactionParameters.<MPOSTransaction>builder()
                .transactionMode(TransactionMode.CARD_PRESENT)
                .paymentUI(devicePaymentUI)
                .disconnectDeviceAfterTransaction(true)
                .amount(this.kwotaWGroszach)
                .currency(currency)
                .beneficiaryIdentifier(beneficiaryId)
                .description(description)
                .paymentMonitor(mPaymentMonitor)
                .transactionType(TransactionType.SALE)
                .build();

        mposApiFactory.getMposApi().startSaleTransaction(
                connectedDevice,
                transactionParameters);
    }

    /**
     * Intent credentials are written only when the matching setting is empty or absent. Every
     * other put writes back the stored value when the key exists and uses the given value only
     * when the key is absent. This keeps existing settings and creates the missing keys.
     */
    private void updateSharedPreferenceIfNeeded(
            String username,
            String password,
            String beneficiaryId,
            SharedPreferences sharedPreferences
    ) {
        String usernameFromSettings = sharedPreferences.getString(SETTINGS_AUTH_USERNAME, "");
        String passwordFromSettings = sharedPreferences.getString(SETTINGS_AUTH_PASSWORD, "");
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The intent username fills the setting only when the stored one is empty; a non-empty
        // stored value wins.
        if (username != null && !username.isEmpty() && (usernameFromSettings.isEmpty() || "".equals(usernameFromSettings))) {
            editor.putString(SETTINGS_AUTH_USERNAME, username);
        }
        if (password != null && !password.isEmpty() && (passwordFromSettings.isEmpty() || "".equals(passwordFromSettings))) {
            editor.putString(SETTINGS_AUTH_PASSWORD, password);
        }
        // Keeps the stored beneficiary when the key exists; otherwise it stores the intent value,
        // and a null value passed to putString removes the key instead.
        editor.putString(SETTINGS_AUTH_BENEFICIARY_ID, sharedPreferences.getString(
                SETTINGS_AUTH_BENEFICIARY_ID,
                beneficiaryId
        ));
        // The device pattern defaults to PP0% and the attempt count to 3, stored as a string and
        // parsed in setupFromSharedPreference.
        editor.putString(SETTINGS_DEVICE_NAME, sharedPreferences.getString(
                SETTINGS_DEVICE_NAME,
                "PP0%"
        ));
        editor.putString(SETTINGS_MAX_ATTEMPTS_COUNT, sharedPreferences.getString(
                SETTINGS_MAX_ATTEMPTS_COUNT,
                "3"
        ));
        // commit writes synchronously and returns before setupFromSharedPreference reads the
        // values back.
        editor.commit();
    }

    /**
     * Copies every setting into the fields and pushes the console flag to the view model.
     */
    private void setupFromSharedPreference(SharedPreferences sharedPreferences) {
        username = sharedPreferences.getString(SETTINGS_AUTH_USERNAME, "");
        password = sharedPreferences.getString(SETTINGS_AUTH_PASSWORD, "");
        beneficiaryId = sharedPreferences.getString(SETTINGS_AUTH_BENEFICIARY_ID, "");
        deviceName = sharedPreferences.getString(SETTINGS_DEVICE_NAME, "");
        // A stored value that is not an integer throws NumberFormatException here, both in
        // onCreate and on a preference change.
        maxAttemptsCount = Integer.parseInt(sharedPreferences.getString(SETTINGS_MAX_ATTEMPTS_COUNT, "3"));
        autoStartTransaction = sharedPreferences.getBoolean(SETTINGS_GENERAL_AUTO_START_TRANSACTION, false);
        boolean showConsole = sharedPreferences.getBoolean(SETTINGS_GENERAL_SHOW_CONSOLE, false);
        paymentViewModel.console(showConsole);
    }

    /**
     * These UI helpers post to the UI thread because they are called from SDK and Rx callbacks
     * that may run on other threads; text and args go to the view model unchanged.
     */
    private void showText(String text, Object... args) {
        runOnUiThread(() -> paymentViewModel.addMessage(text, args));
    }

    private void showTextIfNotSameAsLast(String text) {
        runOnUiThread(() -> paymentViewModel.addMessageIfNotSameAsLast(text));
    }

    private void enableStartTransactionButton() {
        runOnUiThread(() -> paymentViewModel.updateIsStartTransactionButtonEnabled(true));
    }

    private void disableStartTransactionButton() {
        runOnUiThread(() -> paymentViewModel.updateIsStartTransactionButtonEnabled(false));
    }

    private void updatePaymentIconState(PaymentFragment.PaymentViewModel.PaymentIconState paymentIconState) {
        runOnUiThread(() -> paymentViewModel.updatePaymentIconState(paymentIconState));
    }

    /**
     * Maps the SDK reason to a user message, with a generic one for unlisted reasons; a null
     * reason throws NullPointerException at the switch.
     */
    private String translateDeclineAbortReason(DeclineAbortReason declineAbortReason) {
        String result;
        switch (declineAbortReason) {
            case CARD_BLOCKED:
                result = "karta zablokowana";
                break;
            case CARD_NOT_SUPPORTED:
                result = "karta nieobsługiwana";
                break;
            case CARD_READ_ERROR:
                result = "błąd czytnika kart";
                break;
            case CARD_UNUSABLE:
                result = "karta nie może być użyta";
                break;
            case CONTACT_INTERFACE_MUST_BE_USED:
                result = "płatność nie może być zrealizowana zbliżeniowo";
                break;
            case DCC_DECISION_TIMEOUT:
                result = "brak wyboru DCC";
                break;
            case DECLINED_OFFLINE:
                result = "DCC odrzucone przez kartę";
                break;
            case DECLINED_ONLINE:
                result = "DCC odrzucone bez podania powodu";
                break;
            case EMV_ABORTED:
                result = "płatność anulowana przez terminal";
                break;
            case EMV_ERROR:
                result = "błąd terminala";
                break;
            case HOST_AUTHORIZATION_RESPONSE_ERROR:
                result = "błąd autoryzacji z hostem, lub błędny numer beneficjenta";
                break;
            case HOST_CANCELLATION_RESPONSE_ERROR:
                result = "błąd anulowania płatności z hostem";
                break;
            case HOST_COMMUNICATION_ERROR:
                result = "błąd komunikacji z hostem";
                break;
            case HOST_COMMUNICATION_TIMEOUT:
                result = "nieudana komunikacja z hostem";
                break;
            case HOST_CONFIRMATION_RESPONSE_ERROR:
                result = "błąd potwierdzenia płatności z hostem";
                break;
            case INTERNAL_APPLICATION_ERROR:
                result = "błąd wewnętrzny";
                break;
            case PIN_ENTRY_TIMEOUT:
                result = "nie podano kodu pin";
                break;
            case PIN_INCORRECT:
            case PIN_INVALID:
                result = "błędny kod pin";
                break;
            case PINPAD_COMMUNICATION_ERROR:
                result = "brak komunikacji z terminalem";
                break;
            default:
                result = "niezdefiniowany powód";
                break;
        }
        return result;
    }

    /**
     * Package-visible. Only AUTHENTICATION_ERROR has its own message; any other code appears by
     * name in parentheses after a generic one.
     */
    String translatePOSResponseCode(POSResponseCode posResponseCode) {
        String result;
        switch (posResponseCode) {
            case AUTHENTICATION_ERROR:
                result = "zły użytkownik lub hasło";
                break;
            default:
                result = "niezdefiniowany błąd (" + posResponseCode + ")";
                break;
        }
        return result;
    }

}
