package pl.dortanex.mpos.tms.api;

/**
 * Asks the host to e-mail the receipt of a transaction.
 */
public class POSReceiptRequest extends POSRequest {

	private static final long serialVersionUID = -7750771172120804692L;

	private String email;

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
