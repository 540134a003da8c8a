/*
 * Why no CVV2 accompanies a request; NOT_ELIGIBLE is the only reason.
 */
package pl.dortanex.mpos.tms.api;

public enum Cvv2AbsenceReason {
	NOT_ELIGIBLE
}
