/*
 * Declares conversions from transaction values into texts and a status colour for display. The
 * values are time, ID, status, masked card number, verification methods, entry modes and
 * transaction type.
 */
package pl.dortanex.mpos.model;

import java.util.Date;
import java.util.List;

import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerification;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 * Turns transaction values into the texts and colours shown to the user; the platform supplies
 * the implementation.
 */
public interface MPOSTransactionResourceProvider {

    String getTransactionTimeStr(Date date);

    String getTransactionId(String transactionId);

    String getUserTransactionStatus(PaymentUserStatus status);

    String getPANPretty(String pan, int lastDigits);

    String getUserExtendedVisibleStatus(TransactionType type, PaymentUserStatus userStatus);

    /**
     * Returns the colour as an int, while every other method here returns text.
     */
    int getUserVisibleStatusColor(PaymentUserStatus status);

    /**
     * Takes all the verification methods of a transaction and returns one name for the whole list.
     */
    String getCardholderMethodName(List<CardholderVerification> methods);

    String getCardEntryModeName(CardEntryMode type);

    String getManualModeName(ManualEntryMode manualEntryMode);

    String getTransactionTypeName(TransactionType type);
}
