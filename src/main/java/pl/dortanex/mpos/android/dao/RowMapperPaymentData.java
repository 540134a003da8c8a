/*
 * Converts payment records between transaction_history rows and PaymentData objects in both
 * directions, and builds the SELECT that feeds the reading side. createObjectFromCursor expects a
 * cursor from that query, because it reads the merchant currency from columns joined in under the
 * merchantCurrency prefix. createContentValuesFromObject writes only the currency code. Enum
 * fields are stored as their name() strings and read back through valueOf, and most optional
 * fields are skipped when null on both sides. Transaction state and DCC details are handled by
 * helper mappers held in fields, and the DCC details only when the status is DCC_ACCEPTED.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import pl.dortanex.mpos.payment.model.CancelReason;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.MutablePaymentData;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.TransactionType;

public class RowMapperPaymentData implements RowMapper<PaymentData> {

    /**
     * Table alias and column prefix for the card-side currency join; in this class only the select
     * helper uses it, joining on dccInfoCardCurrency.
     */
    public static final String CARD_CURRENCY_PREFIX = "cardCurrency";
    public static final String MERCHANT_CURRENCY_PREFIX = "merchantCurrency";

    /**
     * Helper mappers shared by both directions: the state mapper contributes on every read, the
     * DCC mapper only for accepted DCC.
     */
    private RowMapperTransactionAdvanceState rowMapperTransactionAdvanceState = new RowMapperTransactionAdvanceState();
    private RowMapperDCCInfo rowMapperDccInfo = new RowMapperDCCInfo();
    /**
     * Built with the same prefix the select helper passes to getAllColumnsWithPrefixAndAsSyntax,
     * so it finds the merchant currency columns under their aliased names.
     */
    private RowMapperPOSCurrency rowMapperMerchantCurrency = new RowMapperPOSCurrency(MERCHANT_CURRENCY_PREFIX);

    /**
     * Columns are looked up by name, so the cursor must include every column read here and by the
     * helper mappers.
     */
    @Override
    public PaymentData createObjectFromCursor(Cursor cursor) {

        MutablePaymentData paymentData = new MutablePaymentData();

        paymentData.setLocalId(cursor.getString(cursor.getColumnIndex("transactionId")));
        paymentData.setAmount(cursor.getInt(cursor.getColumnIndex("amount")));
        String beneficiaryIdentifier = cursor.getString(cursor.getColumnIndex("beneficiaryIdentifier"));
        // An empty identifier is treated like NULL and leaves the field unset.
        if(beneficiaryIdentifier!=null && !beneficiaryIdentifier.equals("")) {
            paymentData.setBeneficiaryIdentifier(beneficiaryIdentifier);
        }
        paymentData.setPAN(cursor.getString(cursor.getColumnIndex("PAN")));
        paymentData.setAuthorizationCode(cursor.getString(cursor.getColumnIndex("authorizationCode")));
        paymentData.setHostTransactionId(cursor.getString(cursor.getColumnIndex("hostTransactionId")));
        paymentData.setReceiptTransactionId(cursor.getString(cursor.getColumnIndex("receiptTransactionId")));
        paymentData.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        int columnStartedAt = cursor.getColumnIndex("startedAt");
        // Times are stored as epoch milliseconds; isNull is checked first so an absent time stays
        // null instead of becoming a Date built from whatever getLong returns.
        if(!cursor.isNull(columnStartedAt)) {
            paymentData.setStartedAt(new Date(cursor.getLong(columnStartedAt)));
        }
        int columnCompletedAt = cursor.getColumnIndex("completedAt");
        if(!cursor.isNull(columnCompletedAt)) {
            paymentData.setCompletedAt(new Date(cursor.getLong(columnCompletedAt)));
        }
        paymentData.setEmvAID(cursor.getString(cursor.getColumnIndex("AID")));
        paymentData.setEmvApplicationLabel(cursor.getString(cursor.getColumnIndex("ApplicationLabel")));
        paymentData.setUserLogin(cursor.getString(cursor.getColumnIndex("user_login")));
        // Reads the joined merchant currency, so this cursor must come from
        // getTransactionSelectSyntaxWithCurrencies or an equivalent join.
        paymentData.setCurrency(rowMapperMerchantCurrency.createObjectFromCursor(cursor));

        long transactionTimeMillis = cursor.getLong(cursor.getColumnIndex("hostTransactionTime"));
        // Here a value of 0, not isNull, marks a missing host time and leaves the field unset.
        if(transactionTimeMillis != 0){
            paymentData.setHostTransactionTime(new Date(transactionTimeMillis));
        }

        String terminalSerialNumber = cursor.getString(cursor.getColumnIndex("terminal_serial_number"));
        if(terminalSerialNumber!=null) {
            paymentData.setTerminalSerialNumber(terminalSerialNumber);
        }

        // Enum columns hold constant names; valueOf throws IllegalArgumentException for a name
        // with no matching constant, so renaming a constant makes existing rows unreadable.
        String userVisibleStatus = cursor.getString(cursor.getColumnIndex("userVisibleStatus"));
        if(userVisibleStatus!=null) {
            paymentData.setUserVisibleStatus(PaymentUserStatus.valueOf(userVisibleStatus));
        }

        String cardholderIdMethod = cursor.getString(cursor.getColumnIndex("CardholderIDMethod"));
        if(cardholderIdMethod!=null) {
            paymentData.setCardholderIdMethod(CardholderIdMethod.valueOf(cardholderIdMethod));
        }

        String hostResponseCodeAuthorization = cursor.getString(cursor.getColumnIndex("hostAuthorizationStatus"));
        if(hostResponseCodeAuthorization!=null) {
            paymentData.setHostResponseCodeAuthorization(POSResponseCode.valueOf(hostResponseCodeAuthorization));
        }

        String hostResponseCodeConfirmation = cursor.getString(cursor.getColumnIndex("hostConfirmationStatus"));
        if(hostResponseCodeConfirmation!=null) {
            paymentData.setHostResponseCodeConfirmation(POSResponseCode.valueOf(hostResponseCodeConfirmation));
        }

        String hostResponseCodeCancellation = cursor.getString(cursor.getColumnIndex("hostCancellationStatus"));
        if(hostResponseCodeCancellation!=null) {
            paymentData.setHostResponseCodeCancellation(POSResponseCode.valueOf(hostResponseCodeCancellation));
        }

        String declineAbortReason = cursor.getString(cursor.getColumnIndex("declineAbortReason"));
        if(declineAbortReason!=null) {
            paymentData.setDeclineAbortReason(DeclineAbortReason.valueOf(declineAbortReason));
        }

        String cancelReason = cursor.getString(cursor.getColumnIndex("cancelReason"));
        if(cancelReason!=null) {
            paymentData.setCancelReason(CancelReason.valueOf(cancelReason));
        }

        String scheme = cursor.getString(cursor.getColumnIndex("CardScheme"));
        if(scheme!=null) {
            paymentData.setCardScheme(scheme);
        }
        String cardType = cursor.getString(cursor.getColumnIndex("CardType"));
        if(cardType!=null) {
            paymentData.setCardType(cardType);
        }

        int cardholderSignatureRequired = cursor.getInt(cursor.getColumnIndex("IsSignatureRequired"));
        // Any positive value counts as required; the writer stores 1 or 0.
        paymentData.setCardholderSignatureRequired(cardholderSignatureRequired>0);

        String cardholderSignatureVerificationResult = cursor.getString(cursor.getColumnIndex("cvm_signature_result"));
        if(cardholderSignatureVerificationResult!=null) {
            paymentData.setCardholderSignatureVerificationResult(CardholderVerificationResult.valueOf(cardholderSignatureVerificationResult));
        }

        String authorizationMode = cursor.getString(cursor.getColumnIndex("authorizationMode"));
        if(authorizationMode!=null) {
            paymentData.setAuthorizationMode(AuthorizationMode.valueOf(authorizationMode));
        }

        String entryMode = cursor.getString(cursor.getColumnIndex("entryMode"));
        if(entryMode!=null) {
            paymentData.setCardEntryMode(CardEntryMode.valueOf(entryMode));
        }

        String manualMode = cursor.getString(cursor.getColumnIndex("manualMode"));
        if(manualMode!=null) {
            paymentData.setManualMode(ManualEntryMode.valueOf(manualMode));
        }

        String cvv2AbsenceReason = cursor.getString(cursor.getColumnIndex("cvv2AbsenceReason"));
        if(cvv2AbsenceReason!=null) {
            paymentData.setCvv2AbsenceReason(Cvv2AbsenceReason.valueOf(cvv2AbsenceReason));
        }

        String transactionType = cursor.getString(cursor.getColumnIndex("transactionType"));
        if(transactionType!=null) {
            paymentData.setTransactionType(TransactionType.valueOf(transactionType));
        }

        // As with the other enum columns, a NULL dccStatus leaves the field unset.
        String dccStatusName = cursor.getString(cursor.getColumnIndex("dccStatus"));
        DCCStatus dccStatus = dccStatusName != null ? DCCStatus.valueOf(dccStatusName) : null;
        paymentData.setDccStatus(dccStatus);
        // DCC details are read only for accepted DCC; for any other status, including null,
        // dccInfo stays unset even if the row has DCC columns.
        if (dccStatus == DCCStatus.DCC_ACCEPTED) {
            paymentData.setDccInfo(rowMapperDccInfo.createObjectFromCursor(cursor));
        }

        // State is always read here, while the writing side adds its columns only when a state is
        // set.
        paymentData.setTransactionState(rowMapperTransactionAdvanceState.createObjectFromCursor(cursor));

        return paymentData;

    }

    /**
     * Builds the column values for one payment row. A null enum, date or card field is left out
     * rather than written as NULL, so in an update its stored value stays unchanged.
     */
    @Override
    public ContentValues createContentValuesFromObject(PaymentData paymentData) {
        ContentValues paymentValues = new ContentValues();
        paymentValues.put("transactionId", paymentData.getLocalId());
        paymentValues.put("amount", paymentData.getAmount());
        paymentValues.put("PAN", paymentData.getPAN());
        paymentValues.put("authorizationCode", paymentData.getAuthorizationCode());
        paymentValues.put("description", paymentData.getDescription());
        paymentValues.put("hostTransactionId", paymentData.getHostTransactionId());
        paymentValues.put("receiptTransactionId", paymentData.getReceiptTransactionId());
        // Only the code is stored; the full currency comes back through the join in the select
        // helper. getCurrency must not return null here, since getCode is called on it directly.
        paymentValues.put("currencyCode", paymentData.getCurrency().getCode());
        paymentValues.put("AID", paymentData.getEmvAID());
        paymentValues.put("ApplicationLabel", paymentData.getEmvApplicationLabel());
        paymentValues.put("beneficiaryIdentifier", paymentData.getBeneficiaryIdentifier());
        String beneficiaryIdentifier = paymentData.getBeneficiaryIdentifier();
        if(beneficiaryIdentifier!=null && !beneficiaryIdentifier.equals("")) {
            paymentValues.put("beneficiaryIdentifier", beneficiaryIdentifier);
        }

        String scheme = paymentData.getCardScheme();
        if(scheme!=null) {
            paymentValues.put("CardScheme", scheme);
        }

        String type = paymentData.getCardType();
        if(type!=null) {
            paymentValues.put("CardType", type);
        }

        // Put even when null, so NULL is written; the same holds for PAN, the description and the
        // other plain puts above and user_login below.
        paymentValues.put("terminal_serial_number", paymentData.getTerminalSerialNumber());

        if(paymentData.getStartedAt()!=null) {
            paymentValues.put("startedAt", paymentData.getStartedAt().getTime());
        }
        if(paymentData.getCompletedAt()!=null) {
            paymentValues.put("completedAt", paymentData.getCompletedAt().getTime());
        }

        if(paymentData.getHostTransactionTime() != null){
            paymentValues.put("hostTransactionTime",paymentData.getHostTransactionTime().getTime());
        }

        PaymentUserStatus userVisibleStatus = paymentData.getUserVisibleStatus();
        if(userVisibleStatus!=null) {
            paymentValues.put("userVisibleStatus", userVisibleStatus.name());
        }

        CardholderIdMethod cardholderIdMethod = paymentData.getCardholderIdMethod();
        if(cardholderIdMethod!=null) {
            paymentValues.put("CardholderIDMethod", cardholderIdMethod.name());
        }

        POSResponseCode hostResponseCodeAuthorization = paymentData.getHostResponseCodeAuthorization();
        if(hostResponseCodeAuthorization!=null) {
            paymentValues.put("hostAuthorizationStatus", hostResponseCodeAuthorization.name());
        }

        POSResponseCode hostResponseCodeCancellation = paymentData.getHostResponseCodeCancellation();
        if(hostResponseCodeCancellation!=null) {
            paymentValues.put("hostCancellationStatus", hostResponseCodeCancellation.name());
        }

        POSResponseCode hostResponseCodeConfirmation = paymentData.getHostResponseCodeConfirmation();
        if(hostResponseCodeConfirmation!=null) {
            paymentValues.put("hostConfirmationStatus", hostResponseCodeConfirmation.name());
        }

        CancelReason cancelReason = paymentData.getCancelReason();
        if(cancelReason!=null) {
            paymentValues.put("cancelReason", cancelReason.name());
        }

        DeclineAbortReason declineAbortReason = paymentData.getDeclineAbortReason();
        if(declineAbortReason!=null) {
            paymentValues.put("declineAbortReason", declineAbortReason.name());
        }

        // Stored as 1 or 0, matching the greater-than-zero test on the reading side.
        paymentValues.put("IsSignatureRequired", paymentData.isCardholderSignatureRequired()?1:0);

        CardholderVerificationResult cardholderVerificationResult = paymentData.getCardholderSignatureVerificationResult();
        if(cardholderVerificationResult != null) {
            paymentValues.put("cvm_signature_result", cardholderVerificationResult.name());
        }

        if(paymentData.getTransactionState()!=null) {
            // Merges the state mapper's columns into the same row; putAll replaces any key already
            // present in this map.
            paymentValues.putAll(rowMapperTransactionAdvanceState.createContentValuesFromObject(paymentData.getTransactionState()));
        }
        paymentValues.put("user_login", paymentData.getUserLogin());

        if(paymentData.getAuthorizationMode()!=null) {
            paymentValues.put("authorizationMode", paymentData.getAuthorizationMode().name());
        }

        if(paymentData.getCardEntryMode()!=null) {
            paymentValues.put("entryMode", paymentData.getCardEntryMode().name());
        }

        if(paymentData.getManualMode()!=null) {
            paymentValues.put("manualMode", paymentData.getManualMode().name());
        }

        if(paymentData.getCvv2AbsenceReason()!=null) {
            paymentValues.put("cvv2AbsenceReason", paymentData.getCvv2AbsenceReason().name());
        }

        if(paymentData.getTransactionType()!=null) {
            paymentValues.put("transactionType", paymentData.getTransactionType().name());
        }

        if (paymentData.getDccStatus() != null) {
            paymentValues.put("dccStatus", paymentData.getDccStatus().name());
        }
        // Mirrors the reader: DCC columns are written only for accepted DCC, so DCC details under
        // any other status are not persisted.
        if (paymentData.getDccStatus() == DCCStatus.DCC_ACCEPTED) {
            paymentValues.putAll(rowMapperDccInfo.createContentValuesFromObject(paymentData.getDccInfo()));
        }

        return paymentValues;
    }

    /**
     * Selects every transaction_history column plus two aliased sets of currency columns, one per
     * prefix. The merchant currency uses an inner JOIN on currencyCode, so a row whose code has no
     * currency entry is dropped. The card currency uses a LEFT JOIN, so rows without DCC still
     * appear. orIfParameter is inserted verbatim after WHERE and must be a complete condition,
     * e.g. "transactionId = ?". An orderByParameter of "startedAt DESC" appends ORDER BY startedAt
     * DESC, and null omits the clause.
     */
    public static String getTransactionSelectSyntaxWithCurrencies(String orIfParameter, String orderByParameter) {
        String transactionHistoryCurrencySyntax = "SELECT transaction_history.*, " + RowMapperPOSCurrency.getAllColumnsWithPrefixAndAsSyntax(RowMapperPaymentData.MERCHANT_CURRENCY_PREFIX) + ", "
                + RowMapperPOSCurrency.getAllColumnsWithPrefixAndAsSyntax(RowMapperPaymentData.CARD_CURRENCY_PREFIX)
                + " FROM transaction_history"
                + " JOIN currency " + MERCHANT_CURRENCY_PREFIX
                + " ON (currencyCode = " + MERCHANT_CURRENCY_PREFIX + ".code)"
                + " LEFT JOIN currency " + CARD_CURRENCY_PREFIX
                + " ON (dccInfoCardCurrency = " + CARD_CURRENCY_PREFIX + ".code)"
                + " WHERE " + orIfParameter;

        if (orderByParameter != null) { // order by optional
            transactionHistoryCurrencySyntax = transactionHistoryCurrencySyntax + " ORDER BY " + orderByParameter;
        }
        return transactionHistoryCurrencySyntax;
    }

}
