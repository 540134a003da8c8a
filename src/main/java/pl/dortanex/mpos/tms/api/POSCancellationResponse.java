/*
 * Answer to the reversal call, adding nothing to POSResponse.
 */
package pl.dortanex.mpos.tms.api;

public class POSCancellationResponse extends POSResponse {

	private static final long serialVersionUID = -7497463558362131824L;
}
