/*
 * Status the host keeps for a transaction, from accepted to reversed.
 */
package pl.dortanex.mpos.tms.api;

public enum POSTransactionStatus {
	ACCEPTED, DECLINED, PREAUTHORIZED, PREAUTHORIZATION_COMPLETED, VOIDED, REVERSED
}
