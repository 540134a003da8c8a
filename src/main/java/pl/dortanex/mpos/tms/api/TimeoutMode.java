package pl.dortanex.mpos.tms.api;

/**
 * What the host does with an authorization that is never confirmed.
 */
public enum TimeoutMode {
	REVERT
}
