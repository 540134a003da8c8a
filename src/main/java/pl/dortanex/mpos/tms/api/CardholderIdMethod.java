/*
 * How the cardholder was identified: PIN, signature, none or unknown.
 */
package pl.dortanex.mpos.tms.api;

public enum CardholderIdMethod {
	PIN, SIGNATURE, NONE, UNKNOWN
}
