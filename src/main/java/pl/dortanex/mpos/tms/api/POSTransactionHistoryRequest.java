package pl.dortanex.mpos.tms.api;

/**
 * Asks for the transactions of the last maxDays days.
 */
public class POSTransactionHistoryRequest extends POSRequest {

	private static final long serialVersionUID = 7238115514190203013L;

	private int maxDays;

	public void setMaxDays(int maxDays) {
		this.maxDays = maxDays;
	}

	public int getMaxDays() {
		return maxDays;
	}
}
