package pl.dortanex.mpos.tms.api;

/**
 * Base of every host answer. The response code tells the outcome; errorMessage may explain a
 * failure.
 */
public class POSResponse extends POSObjectBase {

	private static final long serialVersionUID = 3389275821620800068L;

	private POSResponseCode responseCode;

	private String errorMessage;

	public void setResponseCode(POSResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	public POSResponseCode getResponseCode() {
		return responseCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
