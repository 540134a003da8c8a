package pl.dortanex.mpos.tms.api;

/**
 * Answer to a POSTransactionRequest. An approval, or a repeat of a transaction the host already
 * confirmed, is successful; an ISO decline or a repeat of a declined one is declined.
 */
public class POSTransactionResponse extends POSAuthorizationResponse {

	private static final long serialVersionUID = -7622570090022843871L;

	public boolean isSuccessful() {
		return isApproval() || getResponseCode() == POSResponseCode.PREVIOUSLY_CONFIRMED;
	}

	public boolean isDeclined() {
		return getResponseCode() == POSResponseCode.PREVIOUSLY_DECLINED
				|| (getResponseCode() == POSResponseCode.SUCCESS && !isApproval());
	}
}
