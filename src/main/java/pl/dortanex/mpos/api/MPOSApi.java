/*
 * Declares the facade an app uses for the mobile POS. It covers user login state and sessions,
 * stored and default payment devices, pairing and connecting to devices, sale transactions,
 * terminal parametrization and permissions, transaction history and synchronization, and receipts.
 * Most operations return RxJava 1 Observables, and several queries have both a plain and an Rx
 * variant.
 */
package pl.dortanex.mpos.api;

import java.util.List;

import pl.dortanex.mpos.api.error.TerminalNotAvailable;
import pl.dortanex.mpos.api.error.UnknownPermissionsError;
import pl.dortanex.mpos.mobile.payment.api.ConnectedDevice;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnectionProvider;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.mobile.payment.api.ReceiptStrategy;
import pl.dortanex.mpos.mobile.payment.interfaces.TransactionParameters;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.model.UserLoginInfo;

import rx.Observable;

public interface MPOSApi {

    boolean canStartNewTransaction();

    boolean isUserLoggedIn();

    void assertUserLoggedIn();

    /**
     * Reactive counterpart of assertUserLoggedIn, returning an Observable of Void so the check can
     * be composed into a chain.
     */
    Observable<Void> assertUserLoggedInRx();

    MobileUser getLoggedUser();

    MobileMerchant getMerchant();

    List<StoredDevice> getStoredDevices();

    StoredDevice getDefaultDevice();

    /**
     * Stored devices can be looked up by address here or by id through getStoredDevice.
     */
    StoredDevice getStoredDeviceByAddress(String address);

    Observable<StoredDevice> getStoredDeviceByAddressRx(String address);

    StoredDevice getStoredDevice(String id);

    void startSaleTransaction(ConnectedDevice connectedDevice, TransactionParameters<MPOSTransaction> parameters);

    void connectToDeviceAndStartSaleTransaction(StoredDevice storedDevice, DeviceConnectionProvider connectionProvider, TransactionParameters<MPOSTransaction> parameters);


    /**
     * Declares checked exceptions as well as returning an Observable, so callers must handle both.
     */
    Observable<DefaultTerminalChangeInfo> setDefaultDeviceRx(StoredDevice storedDevice)
            throws TerminalNotAvailable, UnknownPermissionsError;

    boolean isDefaultDevice(StoredDevice storedDevice);

    boolean hasDefaultDevice();


    void deleteDevice(StoredDevice storedDevice);

    /**
     * Takes the same parameters and returns the same result type as
     * DevicePairingService.pairDevice.
     */
    Observable<StoredDevice> pairDevice(final PairedDevice pairedDevice, final DeviceConnectionProvider connectionProvider);

    Observable<ConnectedDevice> connectToDevice(StoredDevice storedDevice, DeviceConnectionProvider connectionProvider);

    Observable<TerminalParamsRefreshingInfo> refreshDeviceParametrization(StoredDevice storedDevice);

    Observable<Void> synchronizeTransactions(int batchSize);

    Observable<MPOSTransaction> getTransactionById(String transactionId);

    Observable<MPOSTransaction> getTransactions(int limit);

    Observable<TerminalPermissions> getTerminalPermissions(StoredDevice storedDevice);

    ReceiptStrategy<MPOSTransaction> getEmailReceiptStrategy();

    Observable<Boolean> canSendReceipt(String transactionId, ReceiptStrategy<MPOSTransaction> emailReceiptStrategy);

    Observable<Void> sendReceipt(String transactionId, ReceiptStrategy<MPOSTransaction> emailReceiptStrategy, String recipient);


    /**
     * Overloaded: one login takes an email and password, the other a single code.
     */
    Observable<UserLoginInfo> loginUser(String email, String password);

    Observable<UserLoginInfo> loginUser(String code);

    void logoutUser();
}
