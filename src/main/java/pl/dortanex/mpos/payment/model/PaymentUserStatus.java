package pl.dortanex.mpos.payment.model;

/**
 * Status of a payment as shown to the user.
 */
public enum PaymentUserStatus {
    ACCEPTED, DECLINED, ABORTED, IN_DOUBT, CANCELLED, PREAUTHORIZED, PREAUTHORIZATION_COMPLETED, VOIDED
}
