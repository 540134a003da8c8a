/*
 * Read-only view of one card payment record: identity, merchant and user, amounts, authorization
 * result, card data, currency conversion, verification methods and preauthorization details.
 * Getters that take an MPOSTransactionResourceProvider return display text or a colour value, so
 * their output depends on the provider passed in. The other getters return raw values or model
 * types. No setters are declared, so the interface gives callers no way to change a record.
 */
package pl.dortanex.mpos.model;

import java.util.Date;
import java.util.List;

import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerification;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.PreauthorizationInfo;
import pl.dortanex.mpos.tms.api.TransactionType;

public interface MPOSTransaction {

    String getLocalId();
    /**
     * Unlike getLocalId, this needs a resource provider, so callers must have one at hand.
     */
    String getTransactionId(MPOSTransactionResourceProvider resourceProvider);
    MobileMerchant getMerchant();
    MobileUser getUser();

    String getBeneficiaryIdentifier();
    Date getTransactionDate();
    /**
     * Amounts come as long values and, separately, as preformatted Pretty strings; current and
     * card-currency amounts are distinct from this original amount.
     */
    long getAmount();
    String getAmountPretty();
    long getCurrentAmount();
    long getCurrentAmountInCardCurrency();
    String getCurrentAmountInCardCurrencyPretty();
    String getCurrentAmountPretty();

    POSCurrency getCurrency();
    String getHostTransactionId();
    String getAuthorizationCode();
    AuthorizationMode getAuthorizationMode();
    String getHostReceiptId();

    String getDescription();
    PaymentUserStatus getUserVisibleStatus();
    DeclineAbortReason getDeclineAbortReason();

    String getTerminalSerialNumber();

    TransactionType getTransactionType();
    String getTransactionTypeName(MPOSTransactionResourceProvider resourceProvider);

    String getMaskedPAN();
    CardEntryMode getCardEntryMode();
    String getCardEntryModeName(MPOSTransactionResourceProvider resourceProvider);
    String getCardScheme();
    String getCardType();

    /**
     * DCC data is split into an info object and a status, with isDcc declared separately below.
     */
    DCCInfo getDccInfo();
    DCCStatus getDccStatus();

    /**
     * Returns a list, so one transaction can carry several verification entries, while
     * getCardHolderMethodName yields a single provider-resolved name.
     */
    List<CardholderVerification> getCardholderVerificationList();
    String getCardHolderMethodName(MPOSTransactionResourceProvider resourceProvider);

    String getEmvAID();
    String getEmvApplicationLabel();
    Cvv2AbsenceReason getCvv2AbsenceReason();

    String getPANPretty(MPOSTransactionResourceProvider resourceProvider);

    Date getLastDerivedTransactionDate();
    String getLastDerivedTransactionDatePretty(MPOSTransactionResourceProvider resourceProvider);

    String getUserTransactionStatus(MPOSTransactionResourceProvider resourceProvider);

    /**
     * These boolean flags are declared beside getCardEntryMode and getManualMode, and
     * implementations decide how they agree.
     */
    boolean isContactless();

    boolean isManual();
    boolean isDcc();

    ManualEntryMode getManualMode();
    String getManualModeName(MPOSTransactionResourceProvider resourceProvider);

    PreauthorizationInfo getPreauthorizationInfo();

    /**
     * Returns the colour as an int resolved through the provider, next to the textual status
     * getters.
     */
    int getUserVisibleStatusColor(MPOSTransactionResourceProvider resourceProvider);

    Date getVoidTime();

    String getTransactionTimeStr(MPOSTransactionResourceProvider resourceProvider);

    String getUserExtendedVisibleStatus(MPOSTransactionResourceProvider resourceProvider);
}
