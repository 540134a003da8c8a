/*
 * Manual entry modes, one per order channel: internet, mail or telephone.
 */
package pl.dortanex.mpos.tms.api;

public enum ManualEntryMode {
	INTERNET_ORDER, MAIL_ORDER, TELEPHONE_ORDER
}
