/*
 * Read-only, Serializable view of a payment's data for code that only consumes it.
 * MutablePaymentData implements it, combining its own fields, lazily created EMV data and two
 * delegates.
 */
package pl.dortanex.mpos.payment.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.TransactionType;

public interface PaymentData extends Serializable {
    /**
     * In MutablePaymentData this reads -1 until an amount is set.
     */
    long getAmount();

    String getAuthorizationCode();

    AuthorizationMode getAuthorizationMode();

    String getBeneficiaryIdentifier();

    CancelReason getCancelReason();

    CardEntryMode getCardEntryMode();

    String getCardScheme();

    String getCardType();

    CardValidationResult getCardValidationResult();

    CardholderIdMethod getCardholderIdMethod();

    CardholderVerificationResult getCardholderSignatureVerificationResult();

    /**
     * In MutablePaymentData this is recomputed on every call from the current user status and
     * decline reason.
     */
    List<CardholderVerification> getCardholderVerificationList();

    Date getCompletedAt();

    POSCurrency getCurrency();

    Cvv2AbsenceReason getCvv2AbsenceReason();

    DCCInfo getDccInfo();

    /**
     * In MutablePaymentData this defaults to DCC_NOT_OFFERED rather than null.
     */
    DCCStatus getDccStatus();

    DeclineAbortReason getDeclineAbortReason();

    String getDescription();

    String getEmvAID();

    String getEmvApplicationLabel();

    POSResponseCode getHostResponseCodeAuthorization();

    POSResponseCode getHostResponseCodeCancellation();

    POSResponseCode getHostResponseCodeConfirmation();

    String getHostTransactionId();

    Date getHostTransactionTime();

    String getLocalId();

    ManualEntryMode getManualMode();

    String getPAN();

    String getReceiptTransactionId();

    Date getStartedAt();

    /**
     * In MutablePaymentData this is null until EMV authorization data or a serial number has been
     * set.
     */
    String getTerminalSerialNumber();

    Date getTransactionDate();

    TransactionAdvanceState getTransactionState();

    TransactionType getTransactionType();

    String getUserLogin();

    PaymentUserStatus getUserVisibleStatus();  //!< convenience information that should be visible in user interface

    boolean isCardholderSignatureRequired();


}
