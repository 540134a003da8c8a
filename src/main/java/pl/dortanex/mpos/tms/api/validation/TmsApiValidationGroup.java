package pl.dortanex.mpos.tms.api.validation;

/**
 * Validation group of the TMS API constraints.
 */
public interface TmsApiValidationGroup {
}
