package pl.dortanex.mpos.tms.api;

/**
 * Card interface an EMV parametrization applies to.
 */
public enum Interface {
	CHIP, CONTACTLESS
}
