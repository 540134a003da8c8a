/*
 * Builds the app's transaction model from a terminal-management transaction record.
 * toMPOSTransaction first rejects any type other than PREAUTH or SALE. It then copies fields one
 * by one into a new MPOSTransactionBase and attaches the given user and merchant. Status and card
 * entry mode are not copied but translated by two private switch helpers, and manual-entry details
 * are read only when the record carries them. The class holds no state, so each call stands alone.
 */
package pl.dortanex.mpos.model.mappers;

import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MPOSTransactionBase;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.ManualInfo;
import pl.dortanex.mpos.tms.api.POSTransaction;
import pl.dortanex.mpos.tms.api.POSTransactionStatus;
import pl.dortanex.mpos.tms.api.TransactionType;

public class POSTransactionToModelMapper {

    /**
     * The type check runs before anything is built, so an unsupported record throws
     * IllegalArgumentException and yields no partial result. Other fields are copied without
     * checks, so nulls in the source stay null in the model. A null posTransaction fails with
     * NullPointerException on its first getter call.
     */
    public static MPOSTransaction toMPOSTransaction(POSTransaction posTransaction, MobileUser user, MobileMerchant merchant) {
        checkIfTransactionTypeSupported(posTransaction.getTransactionType());
        MPOSTransactionBase transaction = new MPOSTransactionBase();
        transaction.setTransactionType(posTransaction.getTransactionType());
        transaction.setLocalId(posTransaction.getDeviceTransactionId());
        transaction.setHostTransactionId(posTransaction.getHostTransactionId());
        transaction.setHostReceiptId(posTransaction.getReceiptTransactionId());
        transaction.setDescription(posTransaction.getDescription());
        transaction.setBeneficiaryIdentifier(posTransaction.getBeneficiaryIdentifier());
        transaction.setAmount(posTransaction.getAmount());
        transaction.setTerminalSerialNumber(posTransaction.getTerminalSerialNumber());
        transaction.setMaskedPAN(posTransaction.getPanMasked());
        transaction.setCurrency(posTransaction.getCurrency());
        transaction.setCardScheme(posTransaction.getCardScheme());
        transaction.setCardType(posTransaction.getCardType());
        transaction.setAuthorizationCode(posTransaction.getAuthorizationCode());
        transaction.setHostTransactionTime(posTransaction.getTransactionTime());
        transaction.setEmvApplicationLabel(posTransaction.getApplicationLabel());
        transaction.setCardholderIdMethod(posTransaction.getCardholderIdMethod());
        // A null source status gives a null user-visible status rather than a default value.
        PaymentUserStatus status = getPaymentUserStatusFromPOSTransactionStatus(posTransaction.getStatus());
        transaction.setUserVisibleStatus(status);
        transaction.setCardEntryMode(mapEntryModeToCardEntryMode(posTransaction.getEntryMode()));
        transaction.setAuthorizationMode(posTransaction.getAuthorizationMode());
        // Manual info is optional; when it is null, the manual mode and CVV2 absence reason are
        // left unset on the model.
        ManualInfo manualInfo = posTransaction.getManualInfo();
        if (manualInfo != null) {
            transaction.setManualMode(manualInfo.getManualEntryMode());
            transaction.setCvv2AbsenceReason(manualInfo.getCvv2AbsenceReason());
        }
        transaction.setDccStatus(posTransaction.getDccStatus());
        transaction.setDccInfo(posTransaction.getDccInfo());
        transaction.setPreauthorizationInfo(posTransaction.getPreauthorizationInfo());
        transaction.setVoidTime(posTransaction.getVoidTime());
        transaction.setUser(user);
        transaction.setMerchant(merchant);
        return transaction;
    }

    /**
     * A null type also fails here, since null equals neither constant, so the message reads
     * "TransactionType null is not supported".
     */
    private static void checkIfTransactionTypeSupported(TransactionType transactionType) throws IllegalArgumentException {
        if (transactionType != TransactionType.PREAUTH && transactionType != TransactionType.SALE) {
            throw new IllegalArgumentException("TransactionType " + transactionType + " is not supported");
        }
    }

    /**
     * REVERSED and any status not listed both end in ABORTED, so a reversed payment is shown to
     * the user as aborted. The other five listed values map to the constant of the same name.
     */
    private static PaymentUserStatus getPaymentUserStatusFromPOSTransactionStatus(POSTransactionStatus status) {
        if(status == null) {
            return null;
        }
        switch (status) {
            case ACCEPTED: return PaymentUserStatus.ACCEPTED;
            case DECLINED: return PaymentUserStatus.DECLINED;
            case PREAUTHORIZED: return PaymentUserStatus.PREAUTHORIZED;
            case PREAUTHORIZATION_COMPLETED: return PaymentUserStatus.PREAUTHORIZATION_COMPLETED;
            case VOIDED: return PaymentUserStatus.VOIDED;
            case REVERSED: return PaymentUserStatus.ABORTED;
            default: return PaymentUserStatus.ABORTED;
        }
    }

    /**
     * CONTACTLESS_ICC and CONTACTLESS_MSD both collapse into CONTACTLESS, so the difference
     * between them is lost. MAGSTRIPE_FALLBACK becomes FALLBACK, KEY_ENTERED becomes MANUAL, any
     * other constant becomes INVALID, and null stays null.
     */
    private static CardEntryMode mapEntryModeToCardEntryMode(EntryMode entryMode) {
        if(entryMode == null) return null;
        switch (entryMode) {
            case CONTACTLESS_ICC : case CONTACTLESS_MSD : return CardEntryMode.CONTACTLESS;
            case ICC : return CardEntryMode.ICC;
            case MAGSTRIPE: return CardEntryMode.MAGSTRIPE;
            case MAGSTRIPE_FALLBACK: return CardEntryMode.FALLBACK;
            case KEY_ENTERED: return CardEntryMode.MANUAL;
            default: return CardEntryMode.INVALID;
        }
    }
}
