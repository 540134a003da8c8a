/*
 * Builds a full test environment around the shadow Bluetooth adapter. The constructor grants the
 * Bluetooth and location permissions, enables the adapter, builds MPOSApiImpl on an AndroidMposDao
 * with an empty CA key set, both supported reader types and the given host, logs in, and only then
 * creates the BluetoothAPI. device makes shadow devices, optionally bonded; pair bonds one, reads
 * it back through the filter and hands it to api.pairDevice; connect and sell then use the stored
 * reader. Before each connection the static shadow device state is reset, because a socket closed
 * by an earlier connection would otherwise be handed out again.
 */
package pl.dortanex.mpos.communication.bluetooth.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.dortanex.mpos.android.dao.AndroidMposDao;
import pl.dortanex.mpos.api.MPOSApiImpl;
import pl.dortanex.mpos.mobile.payment.api.ConnectedDevice;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.ConfirmationHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.ManualEntryHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentEvent;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentMonitor;
import pl.dortanex.mpos.mobile.payment.interfaces.PinpadMessage;
import pl.dortanex.mpos.mobile.payment.interfaces.SignatureConfirmationHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.TransactionParameters;
import pl.dortanex.mpos.mobile.payment.mock.MockPaymentUI;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.DatecsContactlessDeviceType;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.DatecsDeviceFilter;
import pl.dortanex.mpos.mobile.payment.reader.mped400.DatecsDeviceType;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.payment.model.CAKey;
import pl.dortanex.mpos.payment.model.CAKeys;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.payment.utils.PossibleCurrencies;
import pl.dortanex.mpos.tms.api.TransactionType;
import pl.dortanex.mpos.tms.api.rest.DummyHostCommunication;

/**
 * Readers around the shadow Bluetooth adapter, the SDK logged in on its SQLite store and a host
 * (the mock host unless given), and a sale on a stored reader.
 */
public final class ReaderRig {

    /**
     * Address prefix given to the filter and used for every reader the tests create; discovery
     * drops devices under any other prefix.
     */
    public static final String DATECS_OUI = "00:01:90";
    /**
     * Login the constructor signs in with; a host passed to the second constructor must know this
     * user.
     */
    public static final String LOGIN = "demo.user@company.example";

    /**
     * Robolectric's application and default adapter; the DAO's store and the BluetoothAPI are
     * built on this application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final AndroidMposDao dao = new AndroidMposDao(app);
    public final MPOSApiImpl api;
    public final BluetoothAPI bluetooth;
    /**
     * Accepts devices by the address prefix DATECS_OUI and the name prefixes PP09 and PP06; the
     * same filter serves discovery and the choice of bonded reader in pair.
     */
    public final DatecsDeviceFilter filter = new DatecsDeviceFilter(Arrays.asList(DATECS_OUI), Arrays.asList("PP09", "PP06"));

    /**
     * Runs on the DummyHostCommunication host with its delay set to zero.
     */
    public ReaderRig() {
        this(mockHost());
    }

    /**
     * The same on the given host, which must know the user.
     */
    public ReaderRig(FullHostCommunication host) {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions on newer Android levels, so
        // they are granted before the adapter or the API is touched.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        // Version "1" with no keys: the SDK gets a CA key set, but it is empty.
        CAKeys caKeys = new CAKeys();
        caKeys.setVersion("1");
        caKeys.setKeys(new CAKey[0]);
        // Both the contactless and the contact device type are supported, so readers of either
        // kind can be paired.
        api = MPOSApiImpl.builder().mposDao(dao).hostCommunication(host).caKeys(caKeys).cardReaderMessageProvider(MESSAGES)
                .supportedDeviceTypes(new HashSet<DeviceType>(Arrays.asList(new DatecsContactlessDeviceType(), new DatecsDeviceType())))
                .build();
        // Login is awaited with toBlocking().single(), so the user is logged in before any
        // pairing; an error from the host is rethrown here and fails the construction.
        api.loginUser(LOGIN, "secret").toBlocking().single();
        bluetooth = new BluetoothAPI(app);
    }

    private static FullHostCommunication mockHost() {
        // Zero delay so host answers come without waiting.
        DummyHostCommunication host = new DummyHostCommunication();
        host.setDelayMillis(0);
        return host;
    }

    public BluetoothDevice device(String name, String address, boolean bonded) {
        // The name is set because the filter checks names as well as addresses.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            // The current bonded set is copied and extended rather than replaced, so earlier
            // readers stay bonded; after pairing PP0915 and then PP0613 the adapter reports both.
            Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
            bondedDevices.add(device);
            shadowOf(adapter).setBondedDevices(bondedDevices);
        }
        return device;
    }

    /**
     * Bonds a reader of this name and address and pairs it with the SDK.
     */
    public StoredDevice pair(String name, String address) {
        device(name, address, true);
        // The bonded readers are read back through the state manager with the filter, so a device
        // the filter drops is never paired.
        for (PairedDevice reader : bluetooth.getBluetoothStateManager().getBondedDevices(filter)) {
            if (reader.getAddress().equals(address)) {
                // pairDevice gets the connection provider, so the shadow state is reset first, for
                // the same socket reason as in connect.
                ShadowBluetoothDevice.reset();
                return api.pairDevice(reader, bluetooth.getConnectionProvider()).toBlocking().single();
            }
        }
        // Reached when the filter drops the device, for example a name outside PP09 and PP06 or
        // another address prefix.
        throw new AssertionError("no reader " + address);
    }

    /**
     * Connects to the stored reader. The shadow device hands out one socket for all connections,
     * which a closed connection leaves closed, so a new one is made first, as Android does.
     */
    public ConnectedDevice connect(StoredDevice reader) {
        ShadowBluetoothDevice.reset();
        return api.connectToDevice(reader, bluetooth.getConnectionProvider()).toBlocking().single();
    }

    /**
     * A card-present SALE on the stored reader, the way the payment screen starts it; returns the
     * transaction as completed.
     */
    public MPOSTransaction sell(StoredDevice reader, long amount, boolean inOneCall) throws InterruptedException {
        // The monitor answers prompts and opens its latch once the sale completes.
        Monitor monitor = new Monitor();
        // The device is disconnected after the transaction, so each sale needs a new connection.
        TransactionParameters<MPOSTransaction> parameters = TransactionParameters.<MPOSTransaction>builder()
                .transactionMode(TransactionMode.CARD_PRESENT).transactionType(TransactionType.SALE)
                .amount(amount).currency(PossibleCurrencies.PLN).description("order 7").paymentUI(new MockPaymentUI())
                .paymentMonitor(monitor).disconnectDeviceAfterTransaction(true).build();
        // inOneCall tests the combined connect-and-sell call; otherwise connect, which resets the
        // shadow state itself, comes first and the sale starts on its connection.
        if (inOneCall) {
            ShadowBluetoothDevice.reset();
            api.connectToDeviceAndStartSaleTransaction(reader, bluetooth.getConnectionProvider(), parameters);
        } else {
            api.startSaleTransaction(connect(reader), parameters);
        }
        // Waits at most 300 rounds of 100 ms, about 30 seconds, idling the main looper between
        // rounds so work the payment posts there can run; the loop stops as soon as the latch
        // opens.
        for (int i = 0; i < 300 && !monitor.completed.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the sale did not complete in time, since monitor.transaction is only
        // set on completion.
        assertTrue("sale completed", monitor.completed.getCount() == 0);
        return monitor.transaction;
    }

    /** Shows the key of each message as its text. */
    public static final CardReaderMessageProvider MESSAGES = new CardReaderMessageProvider() {
        @Override
        public String getMessage(PinpadMessage message) {
            // Returns the key itself as the text, so no translations are needed.
            return message.getKey();
        }

        @Override
        public String getEncoding() {
            // Encoding reported for the message texts.
            return "ISO-8859-2";
        }
    };

    /**
     * Confirms what the payment asks to confirm, as the payment screen does.
     */
    private static final class Monitor implements PaymentMonitor<MPOSTransaction> {
        /**
         * Single count, opened by transactionCompleted; sell waits on it.
         */
        final CountDownLatch completed = new CountDownLatch(1);
        /**
         * Volatile because it is written on whichever thread reports completion and read by the
         * test thread.
         */
        volatile MPOSTransaction transaction;

        @Override
        public void transactionStarted(PaymentHandler paymentHandler) {
        }

        @Override
        public void transactionCompleted(MPOSTransaction transaction) {
            this.transaction = transaction;
            completed.countDown();
        }

        @Override
        public void transactionProgress(MPOSTransaction transaction, PaymentEvent paymentEvent) {
        }

        @Override
        public void confirmationRequested(MPOSTransaction transaction, ConfirmationHandler confirmationHandler, boolean inDoubt) {
            // Every confirmation is confirmed, whether or not inDoubt, so a sale never waits on a
            // user.
            confirmationHandler.confirmTransaction();
        }

        @Override
        public void signatureRequested(MPOSTransaction transaction, SignatureConfirmationHandler signatureConfirmationHandler) {
            // Signatures are accepted at once.
            signatureConfirmationHandler.confirmSignature();
        }

        @Override
        public void manualInfoRequested(MPOSTransaction transaction, ManualEntryHandler manualEntryHandler) {
        }
    }
}
