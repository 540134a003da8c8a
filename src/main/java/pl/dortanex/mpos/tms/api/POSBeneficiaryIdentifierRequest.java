/*
 * Lets shared code read the beneficiary identifier from any request type that carries one.
 */
package pl.dortanex.mpos.tms.api;

public interface POSBeneficiaryIdentifierRequest {
	String getBeneficiaryIdentifier();
}
