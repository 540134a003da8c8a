/*
 * Stores merchants, users, paired card readers, per-terminal permissions and transaction history
 * in the SQLite database that MposDatabaseHelper opens. Every overridden DAO method is
 * synchronized on this instance. Writes mostly go through upsert, which updates and then inserts
 * when nothing matched. insertOrUpdateUser, removeDevice and saveTerminalPermissions wrap their
 * deletes and inserts in one SQLite transaction. Reads build a DatabaseQueryStrategy, run it on
 * the readable database, map rows with RowMapper classes or local builders, and close each cursor
 * in finally. A device is identified by serial number plus merchant, and its row id links it to
 * users, permissions and per-terminal transaction types.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import pl.dortanex.mpos.android.dao.compatibility.DefaultDeviceBackwardCompatibility;
import pl.dortanex.mpos.android.dao.query.DatabaseQueryComplex;
import pl.dortanex.mpos.android.dao.query.DatabaseQueryRaw;
import pl.dortanex.mpos.android.dao.query.DatabaseQueryStrategy;
import pl.dortanex.mpos.dao.MposDao;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MPOSTransactionBase;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.TransactionType;
import pl.dortanex.mpos.tms.api.gson.TMSGsonFactory;

/**
 * MposDao on the SQLite database of {@link MposDatabaseHelper}. Device parameters are kept as JSON.
 */
public class AndroidMposDao implements MposDao {

    /**
     * Filter and sort key for the history queries. It uses hostTransactionTime when set, otherwise
     * startedAt, so rows with a null host time still fall inside a date range and still get
     * ordered.
     */
    private static final String TRANSACTION_DATE = "COALESCE(hostTransactionTime, startedAt)";

    private final SQLiteOpenHelper helper;
    private final DefaultDeviceBackwardCompatibility defaultDeviceBackwardCompatibility;
    /**
     * Shared Gson for the device parameters and currencies JSON, so reading uses the same
     * configuration as writing.
     */
    private final Gson gson = TMSGsonFactory.newGson();
    private final RowMapperMobileUser rowMapperMobileUser = new RowMapperMobileUser();
    private final RowMapperTransactionType rowMapperTransactionType = new RowMapperTransactionType();
    private final RowMapperPaymentData rowMapperPaymentData = new RowMapperPaymentData();
    private final RowMapperPreauthorizationInfo rowMapperPreauthorizationInfo = new RowMapperPreauthorizationInfo();
    /**
     * Built with a null prefix. In this class it is used only to write currency rows, whose column
     * names carry no prefix.
     */
    private final RowMapperPOSCurrency rowMapperCurrency = new RowMapperPOSCurrency(null);

    /**
     * Each DAO creates its own helper. SQLiteOpenHelper opens the file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public AndroidMposDao(Context context) {
        this.helper = new MposDatabaseHelper(context);
        this.defaultDeviceBackwardCompatibility = new DefaultDeviceBackwardCompatibility(context);
    }

    @Override
    public synchronized void insertOrUpdateMerchant(MobileMerchant merchant) {
        ContentValues values = new ContentValues();
        values.put("merchantId", merchant.getMerchantId());
        values.put("merchantName", merchant.getMerchantName());
        values.put("merchantCity", merchant.getMerchantCity());
        values.put("merchantDBA", merchant.getMerchantDBA());
        values.put("merchantCountryCodeAlpha", merchant.getMerchantCountryCodeAlpha());
        values.put("merchantCountryCodeNum", merchant.getMerchantCountryCodeNum());
        values.put("paramVersion", merchant.getParamVersion());
        values.put("parameters", merchant.getParameters());
        // Keyed by merchantId, the primary key of merchant. Saving the same merchant again
        // overwrites its columns instead of failing.
        upsert("merchant", values, "merchantId = ?", merchant.getMerchantId());
    }

    @Override
    public synchronized MobileMerchant getMerchantById(String merchantId) {
        Cursor cursor = query(complex("merchant", "merchantId = ?", merchantId));
        try {
            // An unknown merchant id returns null rather than throwing.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return MobileMerchant.builder()
                    .merchantId(getString(cursor, "merchantId"))
                    .merchantName(getString(cursor, "merchantName"))
                    .merchantCity(getString(cursor, "merchantCity"))
                    .merchantDBA(getString(cursor, "merchantDBA"))
                    .merchantCountryCodeAlpha(getString(cursor, "merchantCountryCodeAlpha"))
                    .merchantCountryCodeNum(getString(cursor, "merchantCountryCodeNum"))
                    .paramVersion(getString(cursor, "paramVersion"))
                    .parameters(getString(cursor, "parameters"))
                    .build();
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized void insertOrUpdateUser(MobileUser user) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction keeps the user row and its type list in step. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back all of it.
        db.beginTransaction();
        try {
            upsert("users", rowMapperMobileUser.createContentValuesFromObject(user), "login = ?", user.getUserLogin());
            // Reads the row back to get its autoincrement id, because upsert does not return it.
            int userId = getUserByName(user.getUserLogin()).getId();
            // The old list is deleted first because userTransactionTypes has no unique key. The
            // stored rows then match the user's current set exactly, with no leftovers or
            // duplicates.
            db.delete("userTransactionTypes", "userId = ?", new String[]{String.valueOf(userId)});
            for (TransactionType type : user.getAvailableTransactionTypes()) {
                db.execSQL(RowMapperTransactionType.getSqlInsertStatementForUserTransactionTypes(), new Object[]{userId, type.name()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized MobileUser getUserByName(String login) {
        Cursor cursor = query(complex("users", "login = ?", login));
        MobileUser user;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            user = rowMapperMobileUser.createObjectFromCursor(cursor);
        } finally {
            cursor.close();
        }
        // EnumSet drops duplicate rows and iterates in enum order, whatever order the rows arrive
        // in.
        Set<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        // Runs only after the users cursor is closed; a second query on the user's id fetches its
        // types.
        types.addAll(queryList(complex("userTransactionTypes", "userId = ?", String.valueOf(user.getId())), rowMapperTransactionType));
        return user.withAvailableTransactionTypes(types);
    }

    /**
     * Pairing the same reader again for the merchant updates its row.
     */
    @Override
    public synchronized void insertDevice(StoredDevice device) {
        // The device table's UNIQUE (serialNumber, merchantId) would make a plain insert fail for
        // a repeat pairing, so the write goes through upsert on those two columns.
        upsert("device", createContentValuesFromDevice(device), "serialNumber = ? AND merchantId = ?", device.getSerialNumber(), device.getMerchantId());
    }

    @Override
    public synchronized void updateDevice(StoredDevice device) {
        // Changes nothing when no row has this serial and merchant. Unlike insertDevice, it never
        // inserts.
        helper.getWritableDatabase().update("device", createContentValuesFromDevice(device), "serialNumber = ? AND merchantId = ?",
                new String[]{device.getSerialNumber(), device.getMerchantId()});
    }

    @Override
    public synchronized void removeDevice(StoredDevice device) {
        // The device is found by serial and merchant, so an unknown device makes this a no-op.
        Long deviceId = getDeviceId(device);
        if (deviceId == null) {
            return;
        }
        String[] args = {String.valueOf(deviceId)};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Dependent rows go first: permissions, per-terminal types, then any user whose
            // defaultPinpadId points at the device is reset. Only then is the device row deleted,
            // so no row is left holding its id. The schema declares no foreign keys to do this.
            db.delete("terminalPermissions", "deviceId = ?", args);
            db.delete("userTerminalTransactionTypes", "deviceId = ?", args);
            db.update("users", RowMapperMobileUser.createContentValuesForDefaultDevice(null), "defaultPinpadId = ?", args);
            db.delete("device", "id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized List<StoredDevice> getDevicesByMerchant(String merchantId) {
        // Returns every device stored for the merchant; none gives an empty list.
        return getDevices(complex("device", "merchantId = ?", merchantId));
    }

    @Override
    public synchronized StoredDevice getDeviceBySerial(String serialNumber, String merchantId) {
        // The unique key allows at most one match, and first returns null when there is none.
        return first(getDevices(complex("device", "serialNumber = ? AND merchantId = ?", serialNumber, merchantId)));
    }

    @Override
    public synchronized StoredDevice getDeviceByAddress(String bluetoothMacAddress, String merchantId) {
        // The MAC address is not unique in the schema, and the query has no ORDER BY, so with
        // several matches first takes whichever row SQLite returns first.
        return first(getDevices(complex("device", "bluetoothMacAddress = ? AND merchantId = ?", bluetoothMacAddress, merchantId)));
    }

    @Override
    public synchronized void setDefaultDevice(StoredDevice device, int userId) {
        // Stores the device's row id, looked up by serial and merchant, in the user's
        // defaultPinpadId.
        helper.getWritableDatabase().update("users", RowMapperMobileUser.createContentValuesForDefaultDevice(getDeviceId(device)), "id = ?",
                new String[]{String.valueOf(userId)});
    }

    /**
     * Falls back to the default device an older version kept in preferences, and moves it here.
     */
    @Override
    public synchronized StoredDevice getDefaultDevice(int userId, String merchantId) {
        // Joins the user's defaultPinpadId to the device row and also requires that device to
        // belong to merchantId. A default that points at another merchant's device therefore
        // yields no row here.
        StoredDevice device = first(getDevices(DatabaseQueryRaw.builder()
                .rawQuery("SELECT device.* FROM device JOIN users ON (users.defaultPinpadId = device.id) WHERE users.id = ? AND device.merchantId = ?")
                .args(new String[]{String.valueOf(userId), merchantId})
                .build()));
        if (device == null) {
            // Only when no default is linked: a TID saved per user and merchant by
            // defaultDeviceBackwardCompatibility is tried next.
            Optional<String> legacyTid = defaultDeviceBackwardCompatibility.getDefaultDeviceTID(userId, merchantId);
            if (legacyTid.isPresent()) {
                device = first(getDevices(complex("device", "TID = ? AND merchantId = ?", legacyTid.get(), merchantId)));
                // Once a stored device with that TID is found, it is linked with setDefaultDevice
                // and the preference entry is removed, so later calls take the join path. If no
                // device matches, the entry is kept and null is returned.
                if (device != null) {
                    setDefaultDevice(device, userId);
                    defaultDeviceBackwardCompatibility.removeDefaultDevice(userId, merchantId);
                }
            }
        }
        return device;
    }

    @Override
    public synchronized boolean isDefaultDevice(StoredDevice device, int userId, String merchantId) {
        // Compares with StoredDevice.equals. It can also trigger the preference fallback of
        // getDefaultDevice. A null device is never the default.
        return device != null && device.equals(getDefaultDevice(userId, merchantId));
    }

    @Override
    public synchronized void removeDefaultDevice(int userId) {
        // Only clears the user's link; the device row itself stays.
        helper.getWritableDatabase().update("users", RowMapperMobileUser.createContentValuesForDefaultDevice(null), "id = ?",
                new String[]{String.valueOf(userId)});
    }

    @Override
    public synchronized void saveTerminalPermissions(TerminalPermissions terminalPermissions, int userId, StoredDevice device, String merchantId) {
        // The device is looked up with its merchant replaced by the merchantId argument, not the
        // one the device carries.
        Long deviceId = getDeviceId(device.withMerchantId(merchantId));
        String[] args = {String.valueOf(userId), String.valueOf(deviceId)};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Saving replaces rather than merges. Without these deletes, the (userId, deviceId)
            // primary key of terminalPermissions would make insertOrThrow fail on a second save,
            // and the type rows, which have no key, would pile up.
            db.delete("terminalPermissions", "userId = ? AND deviceId = ?", args);
            db.delete("userTerminalTransactionTypes", "userId = ? AND deviceId = ?", args);
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("deviceId", deviceId);
            // Entry modes are joined with commas and parsed back with EntryMode.valueOf. Each
            // element's toString must therefore equal its enum name; for example, two modes A and
            // B are stored as "A,B".
            values.put("availableEntryModes", Joiner.on(',').join(terminalPermissions.getAvailableEntryModes()));
            // The boolean is stored as 1 or 0. On reading, only 1 means eligible.
            values.put("dccEligible", terminalPermissions.isDccEligible() ? 1 : 0);
            // Stored as epoch milliseconds, so getLastRefreshTime must not be null.
            values.put("lastRefreshTime", terminalPermissions.getLastRefreshTime().getTime());
            db.insertOrThrow("terminalPermissions", null, values);
            for (TransactionType type : terminalPermissions.getAvailableTransactionTypes()) {
                db.execSQL(RowMapperTransactionType.getSqlInsertStatementForUserTerminalTransactionTypes(), new Object[]{userId, deviceId, type.name()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized TerminalPermissions getTerminalPermissions(int userId, String deviceSerialNumber, String merchantId) {
        // Returns null when the device is unknown for this merchant, or when no permissions were
        // saved for this user and device.
        StoredDevice device = getDeviceBySerial(deviceSerialNumber, merchantId);
        if (device == null) {
            return null;
        }
        String[] args = {String.valueOf(userId), String.valueOf(getDeviceId(device))};
        Cursor cursor = query(DatabaseQueryComplex.builder().tableName("terminalPermissions").where("userId = ? AND deviceId = ?").args(args).build());
        TerminalPermissions.TerminalPermissionsBuilder builder = TerminalPermissions.builder();
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // omitEmptyStrings makes an empty column give no modes, instead of a failing
            // EntryMode.valueOf("").
            for (String entryMode : Splitter.on(',').omitEmptyStrings().split(getString(cursor, "availableEntryModes"))) {
                builder.availableEntryMode(EntryMode.valueOf(entryMode));
            }
            builder.dccEligible(cursor.getInt(cursor.getColumnIndex("dccEligible")) == 1)
                    .lastRefreshTime(new Date(cursor.getLong(cursor.getColumnIndex("lastRefreshTime"))));
        } finally {
            cursor.close();
        }
        // The type rows are queried after the permissions cursor has closed, and added to the same
        // builder.
        return builder.availableTransactionTypes(queryList(DatabaseQueryComplex.builder().tableName("userTerminalTransactionTypes")
                .where("userId = ? AND deviceId = ?").args(args).build(), rowMapperTransactionType))
                .build();
    }

    @Override
    public synchronized void saveFinancialTransaction(PaymentData paymentData) {
        // Currency rows are written before the transaction row that refers to them.
        saveCurrencies(paymentData.getCurrency(), paymentData.getDccStatus(), paymentData.getDccInfo());
        // Keyed by the local id in transactionId, so saving the same payment again updates its
        // row.
        upsert("transaction_history", rowMapperPaymentData.createContentValuesFromObject(paymentData), "transactionId = ?", paymentData.getLocalId());
    }

    @Override
    public synchronized void saveFinancialTransaction(MPOSTransaction transaction) {
        saveCurrencies(transaction.getCurrency(), transaction.getDccStatus(), transaction.getDccInfo());
        upsert("transaction_history", new RowMapperMPOSTransaction().createContentValuesFromObject(transaction), "transactionId = ?",
                transaction.getLocalId());
        // Preauthorization info lives in its own table under the transaction's local id. When the
        // transaction carries none, any earlier info row for it is left as it is.
        if (transaction.getPreauthorizationInfo() != null) {
            ContentValues values = rowMapperPreauthorizationInfo.createContentValuesFromObject(transaction.getPreauthorizationInfo());
            values.put("transactionFkId", transaction.getLocalId());
            upsert("transactionPreauthInfo", values, "transactionFkId = ?", transaction.getLocalId());
        }
    }

    @Override
    public synchronized MPOSTransaction getFinancialTransactionsById(String localId, MobileUser user, MobileMerchant merchant) {
        // Filters on both the local id and the user's login, so a transaction with this id that
        // belongs to another user gives null.
        return first(queryList(DatabaseQueryRaw.builder()
                .rawQuery(RowMapperMPOSTransaction.getTransactionSelectSyntaxWithCurrenciesAndPreauthorizationInfo("transactionId = ? AND user_login = ?", null))
                .args(new String[]{localId, user.getUserLogin()})
                .build(), new RowMapperMPOSTransaction(user, merchant)));
    }

    @Override
    public synchronized List<MPOSTransaction> getFinancialTransactionsByUserAndDate(long fromMillis, MobileUser user, MobileMerchant merchant) {
        // fromMillis is bound as a string and CAST to INTEGER so SQLite compares numbers; as text,
        // "9" would sort after "10". The results come newest first by the same COALESCE date.
        return queryList(DatabaseQueryRaw.builder()
                .rawQuery(RowMapperMPOSTransaction.getTransactionSelectSyntaxWithCurrenciesAndPreauthorizationInfo(
                        "user_login = ? AND " + TRANSACTION_DATE + " >= CAST(? AS INTEGER)", TRANSACTION_DATE + " DESC"))
                .args(new String[]{user.getUserLogin(), String.valueOf(fromMillis)})
                .build(), new RowMapperMPOSTransaction(user, merchant));
    }

    /**
     * The history query joins the currency table, so every currency a transaction names gets a row.
     */
    private void saveCurrencies(POSCurrency currency, DCCStatus dccStatus, DCCInfo dccInfo) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // currency.code is the primary key, and CONFLICT_IGNORE keeps the first row stored for a
        // code. Saving the same currency again neither fails nor overwrites it.
        db.insertWithOnConflict("currency", null, rowMapperCurrency.createContentValuesFromObject(currency), SQLiteDatabase.CONFLICT_IGNORE);
        // The card currency is stored only for an accepted DCC offer, which requires dccInfo to be
        // non-null.
        if (dccStatus == DCCStatus.DCC_ACCEPTED) {
            db.insertWithOnConflict("currency", null, rowMapperCurrency.createContentValuesFromObject(dccInfo.getCardCurrency()), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Updates the matching row, or inserts one when none matches; columns left out of values keep
     * their stored value.
     */
    private void upsert(String table, ContentValues values, String where, String... args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // update returns the number of rows changed. Zero means nothing matched, and only then is
        // a row inserted. insertOrThrow throws SQLException if the insert breaks a constraint.
        if (db.update(table, values, where, args) == 0) {
            db.insertOrThrow(table, null, values);
        }
    }

    private ContentValues createContentValuesFromDevice(StoredDevice device) {
        ContentValues values = new ContentValues();
        values.put("name", device.getName());
        values.put("bluetoothMacAddress", device.getBluetoothMacAddress());
        values.put("serialNumber", device.getSerialNumber());
        values.put("merchantId", device.getMerchantId());
        values.put("MID", device.getMID());
        values.put("TID", device.getTID());
        // Parameters and currencies are stored as JSON text through the shared gson and decoded in
        // createDeviceFromCursor.
        values.put("parameters", gson.toJson(device.getParameters()));
        values.put("currencies", gson.toJson(device.getCurrencies()));
        values.put("caKeyVersion", device.getCaKeyVersion());
        // Stored as epoch milliseconds, so the device's lastRefreshTime must not be null.
        values.put("lastRefreshTime", device.getLastRefreshTime().getTime());
        values.put("deviceType", device.getDeviceType());
        return values;
    }

    private StoredDevice createDeviceFromCursor(Cursor cursor) {
        // The TypeToken keeps the List's element type, so Gson builds POSCurrency objects rather
        // than generic maps.
        List<POSCurrency> currencies = gson.fromJson(getString(cursor, "currencies"), new TypeToken<List<POSCurrency>>() {
        }.getType());
        return StoredDevice.builder()
                .name(getString(cursor, "name"))
                .bluetoothMacAddress(getString(cursor, "bluetoothMacAddress"))
                .serialNumber(getString(cursor, "serialNumber"))
                .merchantId(getString(cursor, "merchantId"))
                .MID(getString(cursor, "MID"))
                .TID(getString(cursor, "TID"))
                .parameters(gson.fromJson(getString(cursor, "parameters"), PaymentParameters.class))
                .currencies(currencies)
                .caKeyVersion(getString(cursor, "caKeyVersion"))
                .lastRefreshTime(new Date(cursor.getLong(cursor.getColumnIndex("lastRefreshTime"))))
                .deviceType(getString(cursor, "deviceType"))
                .build();
    }

    /**
     * Maps every row in cursor order; no rows gives an empty list.
     */
    private List<StoredDevice> getDevices(DatabaseQueryStrategy query) {
        Cursor cursor = query(query);
        List<StoredDevice> devices = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                devices.add(createDeviceFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return devices;
    }

    /**
     * Row id of the device stored for the device's serial number and merchant, or null.
     */
    private Long getDeviceId(StoredDevice device) {
        Cursor cursor = query(complex("device", "serialNumber = ? AND merchantId = ?", device.getSerialNumber(), device.getMerchantId()));
        try {
            // The id is the autoincrement key that other tables store as deviceId and that users
            // store as defaultPinpadId.
            return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("id")) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps every row with the given mapper in cursor order. An empty result gives an empty list,
     * never null.
     */
    private <T> List<T> queryList(DatabaseQueryStrategy query, RowMapper<T> rowMapper) {
        Cursor cursor = query(query);
        List<T> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                result.add(rowMapper.createObjectFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private Cursor query(DatabaseQueryStrategy query) {
        // All reads use the readable database; each strategy builds and runs its own SQL.
        return query.performDBQuery(helper.getReadableDatabase());
    }

    /**
     * A single-table query whose ? placeholders are bound to args in order.
     */
    private static DatabaseQueryStrategy complex(String table, String where, String... args) {
        return DatabaseQueryComplex.builder().tableName(table).where(where).args(args).build();
    }

    /**
     * Returns null for an empty list, otherwise the first element in query order.
     */
    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static String getString(Cursor cursor, String column) {
        // Looks the column up by name, so the order of columns in the SELECT does not matter.
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
