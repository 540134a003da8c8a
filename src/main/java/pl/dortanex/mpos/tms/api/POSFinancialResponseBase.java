package pl.dortanex.mpos.tms.api;

import java.util.Date;

/**
 * Common part of the answers to financial requests: the ISO response code ("00" approves), the
 * authorization code, the host time and the issuer EMV tags.
 */
public class POSFinancialResponseBase extends POSResponse {

	private static final long serialVersionUID = 476156301290636271L;

	private String isoResponseCode;

	private String authorizationCode;

	private Date transactionTime;

	private EMVTags emvTags;

	public void setIsoResponseCode(String isoResponseCode) {
		this.isoResponseCode = isoResponseCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public void setTransactionTime(Date transactionTime) {
		this.transactionTime = transactionTime;
	}

	public void setEmvTags(EMVTags emvTags) {
		this.emvTags = emvTags;
	}

	public String getIsoResponseCode() {
		return isoResponseCode;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public Date getTransactionTime() {
		return transactionTime;
	}

	public EMVTags getEmvTags() {
		return emvTags;
	}
}
