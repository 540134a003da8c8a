package pl.dortanex.mpos.dao;

import java.util.List;

import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.payment.model.PaymentData;

/**
 * Local store of merchants, users, paired devices, terminal permissions and transactions.
 * Devices are kept per merchant; the default device and the permissions per user.
 */
public interface MposDao {

    void insertOrUpdateMerchant(MobileMerchant merchant);

    MobileMerchant getMerchantById(String merchantId);

    /**
     * Matches the user by login; the stored id is kept.
     */
    void insertOrUpdateUser(MobileUser user);

    MobileUser getUserByName(String login);

    void insertDevice(StoredDevice device);

    void updateDevice(StoredDevice device);

    void removeDevice(StoredDevice device);

    List<StoredDevice> getDevicesByMerchant(String merchantId);

    StoredDevice getDeviceBySerial(String serialNumber, String merchantId);

    StoredDevice getDeviceByAddress(String bluetoothMacAddress, String merchantId);

    void setDefaultDevice(StoredDevice device, int userId);

    StoredDevice getDefaultDevice(int userId, String merchantId);

    boolean isDefaultDevice(StoredDevice device, int userId, String merchantId);

    void removeDefaultDevice(int userId);

    void saveTerminalPermissions(TerminalPermissions terminalPermissions, int userId, StoredDevice device, String merchantId);

    /**
     * Null when none are stored.
     */
    TerminalPermissions getTerminalPermissions(int userId, String deviceSerialNumber, String merchantId);

    void saveFinancialTransaction(PaymentData paymentData);

    void saveFinancialTransaction(MPOSTransaction transaction);

    MPOSTransaction getFinancialTransactionsById(String localId, MobileUser user, MobileMerchant merchant);

    /**
     * Transactions of the user since the given time, newest first.
     */
    List<MPOSTransaction> getFinancialTransactionsByUserAndDate(long fromMillis, MobileUser user, MobileMerchant merchant);
}
