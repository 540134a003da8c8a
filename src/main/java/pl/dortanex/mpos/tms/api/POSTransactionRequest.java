package pl.dortanex.mpos.tms.api;

/**
 * A transaction the card has already approved offline, sent to the host in one step.
 */
public class POSTransactionRequest extends POSAuthorizationRequest {

	private static final long serialVersionUID = 5396943323658867513L;
}
