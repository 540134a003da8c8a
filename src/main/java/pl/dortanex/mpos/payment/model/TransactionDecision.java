package pl.dortanex.mpos.payment.model;

/**
 * The card's decision: APPROVED offline (TC), go ONLINE (ARQC) or DECLINED (AAC).
 */
public enum TransactionDecision {
    APPROVED, ONLINE, DECLINED
}
