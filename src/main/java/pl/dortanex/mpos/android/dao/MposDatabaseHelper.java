/*
 * Defines the SQLite schema for the SDK data and creates it the first time the database file is
 * opened. SQLiteOpenHelper calls onCreate only when the database does not exist yet, and onCreate
 * runs each SCHEMA statement in array order. Device rows are unique per serial number and
 * merchant. Other tables refer to users and devices by integer row id, but no foreign keys are
 * declared, so AndroidMposDao removes dependent rows itself.
 */
package pl.dortanex.mpos.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the SDK's database. Table and column names are the ones the row mappers use.
 */
public class MposDatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name in the app's database directory. A different name means a separate, empty
     * database.
     */
    public static final String DATABASE_NAME = "mpos.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in an existing file and calls
     * onUpgrade when this one is higher.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Column names must match those the DAO and row mappers use by name. userTransactionTypes and
     * userTerminalTransactionTypes have no unique key, so the DAO deletes before inserting.
     * transactionPreauthInfo has at most one row per transaction, keyed by its local id.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE merchant (merchantId TEXT PRIMARY KEY, merchantName TEXT, merchantCity TEXT, merchantDBA TEXT,"
                    + " merchantCountryCodeAlpha TEXT, merchantCountryCodeNum TEXT, paramVersion TEXT, parameters TEXT)",
            "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT NOT NULL UNIQUE, merchantId TEXT, paramVersion TEXT,"
                    + " canUseScanner INTEGER, isBroker INTEGER, canAcceptOwnPayments INTEGER, defaultPinpadId INTEGER)",
            "CREATE TABLE userTransactionTypes (userId INTEGER NOT NULL, transactionType TEXT NOT NULL)",
            "CREATE TABLE device (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, bluetoothMacAddress TEXT, serialNumber TEXT NOT NULL,"
                    + " merchantId TEXT NOT NULL, MID TEXT, TID TEXT, parameters TEXT, currencies TEXT, caKeyVersion TEXT,"
                    + " lastRefreshTime INTEGER, deviceType TEXT, UNIQUE (serialNumber, merchantId))",
            "CREATE TABLE terminalPermissions (userId INTEGER NOT NULL, deviceId INTEGER NOT NULL, availableEntryModes TEXT,"
                    + " dccEligible INTEGER, lastRefreshTime INTEGER, PRIMARY KEY (userId, deviceId))",
            "CREATE TABLE userTerminalTransactionTypes (userId INTEGER NOT NULL, deviceId INTEGER NOT NULL, transactionType TEXT NOT NULL)",
            "CREATE TABLE currency (code TEXT PRIMARY KEY, codeAlpha TEXT, minorUnit INTEGER)",
            "CREATE TABLE transaction_history (transactionId TEXT PRIMARY KEY, amount INTEGER, PAN TEXT, authorizationCode TEXT,"
                    + " description TEXT, hostTransactionId TEXT, receiptTransactionId TEXT, currencyCode TEXT, AID TEXT,"
                    + " ApplicationLabel TEXT, beneficiaryIdentifier TEXT, CardScheme TEXT, CardType TEXT, terminal_serial_number TEXT,"
                    + " startedAt INTEGER, completedAt INTEGER, hostTransactionTime INTEGER, voidTime INTEGER, userVisibleStatus TEXT,"
                    + " CardholderIDMethod TEXT, hostAuthorizationStatus TEXT, hostConfirmationStatus TEXT, hostCancellationStatus TEXT,"
                    + " cancelReason TEXT, declineAbortReason TEXT, IsSignatureRequired INTEGER, cvm_signature_result TEXT,"
                    + " user_login TEXT, authorizationMode TEXT, entryMode TEXT, manualMode TEXT, cvv2AbsenceReason TEXT,"
                    + " transactionType TEXT, dccStatus TEXT, dccInfoCardCurrency TEXT, dccInfoConversionRate TEXT, dccInfoMargin TEXT,"
                    + " dccInfoMerchantAmount INTEGER, dccInfoCardAmount INTEGER, previousState TEXT, stateTransition TEXT, newState TEXT)",
            "CREATE TABLE transactionPreauthInfo (transactionFkId TEXT PRIMARY KEY, completionTime INTEGER, lastIncrementalDate INTEGER,"
                    + " currentAmount INTEGER, currentAmountInCardCurrency INTEGER)"
    };

    public MposDatabaseHelper(Context context) {
        // A null CursorFactory selects the default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside its own transaction, so a failing statement leaves
        // no partial schema.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
