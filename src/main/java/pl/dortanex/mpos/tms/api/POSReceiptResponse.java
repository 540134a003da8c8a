/*
 * Answer to the receipt call, adding nothing to POSResponse.
 */
package pl.dortanex.mpos.tms.api;

public class POSReceiptResponse extends POSResponse {

	private static final long serialVersionUID = 6105368572135944366L;
}
