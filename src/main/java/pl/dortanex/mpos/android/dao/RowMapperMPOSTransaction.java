/*
 * Converts payment transactions between SQLite rows and objects: createObjectFromCursor builds an
 * MPOSTransactionBase from one cursor row, and createContentValuesFromObject flattens one back
 * into column values for insert or update. The read side expects a row shaped by the static select
 * builder, whose aliased merchant-currency, card-currency and preauthorization columns are
 * consumed by the three helper mappers held in fields. Enums travel as their name() strings, flags
 * as 1/0, and dates as epoch milliseconds. DCC details are read and written only for DCC_ACCEPTED
 * rows, and preauthorization details are read only for PREAUTH rows.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MPOSTransactionBase;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.TransactionType;

public class RowMapperMPOSTransaction implements RowMapper<MPOSTransaction> {

	private final RowMapperDCCInfo rowMapperDccInfo = new RowMapperDCCInfo();
	/**
	 * The prefix passed here must match the alias prefix used for the merchant currency in
	 * getTransactionSelectSyntaxWithCurrenciesAndPreauthorizationInfo, or the currency columns
	 * will not be found in the row.
	 */
	private final RowMapperPOSCurrency rowMapperMerchantCurrency = new RowMapperPOSCurrency("merchantCurrency");
	private final RowMapperPreauthorizationInfo rowMapperPreauthorizationInfo = new RowMapperPreauthorizationInfo();

	/**
	 * Attached unchanged to every transaction this mapper reads; with the no-arg constructor both
	 * stay null, so the transactions it builds carry no user or merchant.
	 */
	private MobileUser user;
	private MobileMerchant merchant;
	
	public RowMapperMPOSTransaction() {
	}

	public RowMapperMPOSTransaction(MobileUser user, MobileMerchant merchant) {
		this.user = user;
		this.merchant = merchant;
	}

	@Override
	public MPOSTransaction createObjectFromCursor(Cursor cursor) {
		MPOSTransactionBase tran = new MPOSTransactionBase();
		// Each getColumnIndex lookup repeats per row; a name absent from the query gives -1 rather
		// than a lookup failure here.
		tran.setLocalId(cursor.getString(cursor.getColumnIndex("transactionId")));
		tran.setAmount(cursor.getInt(cursor.getColumnIndex("amount")));
		tran.setMaskedPAN(cursor.getString(cursor.getColumnIndex("PAN")));
		tran.setAuthorizationCode(cursor.getString(cursor.getColumnIndex("authorizationCode")));
		tran.setHostTransactionId(cursor.getString(cursor.getColumnIndex("hostTransactionId")));
		tran.setHostReceiptId(cursor.getString(cursor.getColumnIndex("receiptTransactionId")));
		tran.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		
		String beneficiaryId = cursor.getString(cursor.getColumnIndex("beneficiaryIdentifier"));
		if (beneficiaryId != null) {
			tran.setBeneficiaryIdentifier(beneficiaryId);
		}
		
		// A stored 0 is treated as "not set" and leaves the date null, so an epoch-zero time
		// cannot round-trip through this column.
		long startedAt = cursor.getLong(cursor.getColumnIndex("startedAt"));
		if (startedAt != 0) {
			tran.setStartedAt(new Date(startedAt));
		}
		
		long hostTransactionTime = cursor.getLong(cursor.getColumnIndex("hostTransactionTime"));
		if (hostTransactionTime != 0) {
			tran.setHostTransactionTime(new Date(hostTransactionTime));
		}
		
		tran.setEmvAID(cursor.getString(cursor.getColumnIndex("AID")));
		tran.setEmvApplicationLabel(cursor.getString(cursor.getColumnIndex("ApplicationLabel")));
		
		// Reads the merchant currency from the columns aliased with the "merchantCurrency" prefix,
		// not from the plain currencyCode column.
		tran.setCurrency(rowMapperMerchantCurrency.createObjectFromCursor(cursor));
		
		String serial = cursor.getString(cursor.getColumnIndex("terminal_serial_number"));
		if (serial != null) {
			tran.setTerminalSerialNumber(serial);
		}
		
		String userVisibleStatus = cursor.getString(cursor.getColumnIndex("userVisibleStatus"));
		if (userVisibleStatus != null) {
			// valueOf throws IllegalArgumentException if the stored text is not an exact constant
			// name, so renaming an enum constant breaks reading older rows; the same holds for
			// every enum column below.
			tran.setUserVisibleStatus(PaymentUserStatus.valueOf(userVisibleStatus));
		}
		
		String cardholderIDMethod = cursor.getString(cursor.getColumnIndex("CardholderIDMethod"));
		if (cardholderIDMethod != null) {
			tran.setCardholderIdMethod(CardholderIdMethod.valueOf(cardholderIDMethod));
		}
		String declineAbortReason = cursor.getString(cursor.getColumnIndex("declineAbortReason"));
		if (declineAbortReason != null) {
			tran.setDeclineAbortReason(DeclineAbortReason.valueOf(declineAbortReason));
		}
		
		String cardScheme = cursor.getString(cursor.getColumnIndex("CardScheme"));
		if (cardScheme != null) {
			tran.setCardScheme(cardScheme);
		}
		
		String cardType = cursor.getString(cursor.getColumnIndex("CardType"));
		if (cardType != null) {
			tran.setCardType(cardType);
		}
		
		int sigRequired = cursor.getInt(cursor.getColumnIndex("IsSignatureRequired"));
		// Any positive value counts as required, matching the 1/0 written by
		// createContentValuesFromObject.
		tran.setCardholderSignatureRequired(sigRequired > 0);
		
		String sigVerificationResult = cursor.getString(cursor.getColumnIndex("cvm_signature_result"));
		if (sigVerificationResult != null) {
			tran.setCardholderSignatureVerificationResult(CardholderVerificationResult.valueOf(sigVerificationResult));
		}	
		
		// any of these values may be null:
		String authorizationMode = cursor.getString(cursor.getColumnIndex("authorizationMode"));
		if (authorizationMode != null) {
			tran.setAuthorizationMode(AuthorizationMode.valueOf(authorizationMode));
		}
			
		String entryMode = cursor.getString(cursor.getColumnIndex("entryMode"));
		if (entryMode != null) {
			tran.setCardEntryMode(CardEntryMode.valueOf(entryMode));
		}
		
		String manualMode = cursor.getString(cursor.getColumnIndex("manualMode"));
		if (manualMode != null) {
			tran.setManualMode(ManualEntryMode.valueOf(manualMode));
		}
		
		String cvv2AbsenceReason = cursor.getString(cursor.getColumnIndex("cvv2AbsenceReason"));
		if (cvv2AbsenceReason != null) {
			tran.setCvv2AbsenceReason(Cvv2AbsenceReason.valueOf(cvv2AbsenceReason));
		}
			
		String tranType = cursor.getString(cursor.getColumnIndex("transactionType"));
		if (tranType != null) {
			tran.setTransactionType(TransactionType.valueOf(tranType));
		}
		
		int dccStatusIndex = cursor.getColumnIndex("dccStatus");
		// The local default only decides whether DCC info is read; when the column is NULL,
		// setDccStatus is skipped and the transaction keeps whatever status it had on
		// construction.
		DCCStatus dccStatus = DCCStatus.DCC_NOT_OFFERED;
		if (!cursor.isNull(dccStatusIndex)) {
			dccStatus = DCCStatus.valueOf(cursor.getString(dccStatusIndex));
			tran.setDccStatus(dccStatus);
		}
		// Only an accepted DCC row has its DCC columns mapped, so for DCC_NOT_OFFERED or any other
		// status the DCC info stays unset.
		if (dccStatus == DCCStatus.DCC_ACCEPTED ) {
			tran.setDccInfo(rowMapperDccInfo.createObjectFromCursor(cursor));
		}
		
		int voidIndex = cursor.getColumnIndex("voidTime");
		// Unlike startedAt, this uses an explicit NULL check, so a stored 0 still yields a void
		// time of epoch zero.
		if (!cursor.isNull(voidIndex)) {
			long voidTimestamp = cursor.getLong(voidIndex);
			tran.setVoidTime(new Date(voidTimestamp));
		}
		
		// Must run after transactionType has been read above, since the type decides whether
		// preauthorization data is built at all.
		if (TransactionType.PREAUTH == tran.getTransactionType()) {
			if (rowMapperPreauthorizationInfo.isPreauthorizationInfoInRow(cursor)) {
				tran.setPreauthorizationInfo(rowMapperPreauthorizationInfo.createObjectFromCursor(cursor));
			} else {
				// When the LEFT JOIN found no preauthorization row, a preauthorization info is
				// derived from the transaction itself instead of being left null.
				tran.setPreauthorizationInfo(rowMapperPreauthorizationInfo.createValidPreauthorizationInfo(tran));
			}
		}
		
		tran.setUser(user);
		tran.setMerchant(merchant);
		
		return tran;
	}

	@Override
	public ContentValues createContentValuesFromObject(MPOSTransaction transaction) {
		// The cast throws ClassCastException for any MPOSTransaction implementation other than
		// MPOSTransactionBase.
		MPOSTransactionBase tran = (MPOSTransactionBase) transaction;
		
		ContentValues values = new ContentValues();
		values.put("transactionId", tran.getLocalId());
		values.put("amount", tran.getAmount());
		values.put("PAN", tran.getMaskedPAN());
		values.put("authorizationCode", tran.getAuthorizationCode());
		values.put("description", tran.getDescription());
		values.put("hostTransactionId", tran.getHostTransactionId());
		values.put("receiptTransactionId", tran.getHostReceiptId());
		// Requires a non-null currency; only its code is stored, and the full currency is
		// recovered on read through the merchantCurrency join.
		values.put("currencyCode", tran.getCurrency().getCode());
		values.put("AID", tran.getEmvAID());
		values.put("ApplicationLabel", tran.getEmvApplicationLabel());

		// Optional fields are left out of the values when null; an insert then gets the column
		// default, and SQLiteDatabase.update leaves that column's existing value untouched rather
		// than clearing it.
		if (tran.getBeneficiaryIdentifier() != null) {
			values.put("beneficiaryIdentifier", tran.getBeneficiaryIdentifier());
		}
		
		String cardScheme = tran.getCardScheme();
		if (cardScheme != null) {
			values.put("CardScheme", cardScheme);
		}

		String cardType = tran.getCardType();
		if (cardType != null) {
			values.put("CardType", cardType);
		}
		
		// Written even when null, so an update clears a stored serial number.
		values.put("terminal_serial_number", tran.getTerminalSerialNumber());
		if (tran.getStartedAt() != null) {
			values.put("startedAt", tran.getStartedAt().getTime());
		}
		
		if (tran.getHostTransactionTime() != null) {
			values.put("hostTransactionTime", tran.getHostTransactionTime().getTime());
		}
		
		PaymentUserStatus userVisibleStatus = tran.getUserVisibleStatus();
		if (userVisibleStatus != null) {
			values.put("userVisibleStatus", userVisibleStatus.name());
		}
		
		CardholderIdMethod cardholderIdMethod = tran.getCardholderIdMethod();
		if (cardholderIdMethod != null) {
			values.put("CardholderIDMethod", cardholderIdMethod.name());
		}
		
		DeclineAbortReason declineAbortReason = tran.getDeclineAbortReason();
		if (declineAbortReason != null) {
			values.put("declineAbortReason", declineAbortReason.name());
		}
		
		// Stored as 1 or 0 because SQLite has no boolean type.
		values.put("IsSignatureRequired", tran.isCardholderSignatureRequired() ? 1 : 0);
		
		if (tran.getCardholderSignatureVerificationResult() != null) {
			values.put("cvm_signature_result", tran.getCardholderSignatureVerificationResult().name());
		}
		// The transaction must carry a user; the login links the row to its user.
		values.put("user_login", tran.getUser().getUserLogin());
		
		if (tran.getAuthorizationMode() != null)
			values.put("authorizationMode", tran.getAuthorizationMode().name());
		
		if (tran.getCardEntryMode() != null)
			values.put("entryMode", tran.getCardEntryMode().name());
		
		if (tran.getManualMode() != null)
			values.put("manualMode", tran.getManualMode().name());
		
		if (tran.getCvv2AbsenceReason() != null)
			values.put("cvv2AbsenceReason", tran.getCvv2AbsenceReason().name());
		
		if (tran.getTransactionType() != null)
			values.put("transactionType", tran.getTransactionType().name());
		
		if (tran.getDccStatus() != null) {
			values.put("dccStatus", tran.getDccStatus().name());
		}
		// The DCC columns are merged into the same values only for DCC_ACCEPTED, mirroring the
		// read side. Preauthorization info is not written by this method.
		if (tran.getDccStatus() == DCCStatus.DCC_ACCEPTED) {
			values.putAll(rowMapperDccInfo.createContentValuesFromObject(tran.getDccInfo()));
		}
		
		if (tran.getVoidTime() != null) {
			values.put("voidTime", tran.getVoidTime().getTime());
		}
		
		return values;
	}
	
	/**
	 * Zwraca zapytanie SELECT dla transakcji wraz z dołączonymi walutami (sprzedawcy i kartową, z aliasowanymi kolumnami)
	 * oraz kolumnami pre-autoryzacji w formie:
	 * SELECT transaction_history.*, merchantCurrency..., cardCurrency..., transactionPreauthInfo.*
	 * FROM transaction_history
	 * JOIN currency merchantCurrency ON (currencyCode = merchantCurrency.code)
	 * LEFT JOIN currency cardCurrency ON (dccInfoCardCurrency = cardCurrency.code)
	 * LEFT JOIN transactionPreauthInfo ON (transactionFkId = transactionId)
	 * WHERE <whereClause> 
	 * ORDER BY <orderByClause>
	 * 
	 * @param whereClause klauzula warunku bez słowa WHERE
	 * @param orderByClause klauzula sortowania bez słowa ORDER BY; null oznacza brak sortowania
	 * @return zapytanie SQL
	 */
	public static String getTransactionSelectSyntaxWithCurrenciesAndPreauthorizationInfo(String whereClause, String orderByClause) {
		// The leading space keeps the clause separate from the WHERE text; for example "startedAt
		// DESC" becomes " ORDER BY startedAt DESC".
		String orderBy = orderByClause != null ? " ORDER BY " + orderByClause : "";
		// whereClause is concatenated verbatim, so the caller must pass a complete, non-empty
		// condition. The inner JOIN drops transactions whose currencyCode has no matching currency
		// row, while the two LEFT JOINs keep rows without card currency or preauthorization data.
		String sql = "SELECT transaction_history.*, " + 
					 RowMapperPOSCurrency.getAllColumnsWithPrefixAndAsSyntax("merchantCurrency") + ", " +
					 RowMapperPOSCurrency.getAllColumnsWithPrefixAndAsSyntax("cardCurrency") + ", " +
					 "transactionPreauthInfo.* " + 
					 "FROM transaction_history " +
					 "JOIN currency merchantCurrency ON (currencyCode = merchantCurrency.code) "+
					 "LEFT JOIN currency cardCurrency ON (dccInfoCardCurrency = cardCurrency.code) " +
					 "LEFT JOIN transactionPreauthInfo ON (transactionFkId = transactionId) " +
					 "WHERE " + whereClause +
					 orderBy;
		return sql;
	}
}
