package pl.dortanex.mpos.tms.api;

/**
 * A repeated confirmation answered PREVIOUSLY_CONFIRMED is successful too.
 */
public class POSConfirmationResponse extends POSResponse {

	private static final long serialVersionUID = 3027625026401584539L;

	public boolean isSuccessful() {
		return getResponseCode() == POSResponseCode.SUCCESS || getResponseCode() == POSResponseCode.PREVIOUSLY_CONFIRMED;
	}
}
