/*
 * Outcome of cardholder verification as correct, incorrect or unknown.
 */
package pl.dortanex.mpos.tms.api;

public enum CardholderVerificationResult {
	CORRECT, INCORRECT, UNKNOWN
}
